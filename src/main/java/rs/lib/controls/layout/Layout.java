package rs.lib.controls.layout;

import rs.lib.controls.Container;
import rs.lib.display.ContentBase;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Image;

/**
 * Places the children of a container and gives it the size they take.
 */
public abstract class Layout {
	public abstract void apply(Container container);

	/**
	 * The size a child takes: an image's box, a content's size after its layout; other objects
	 * take none.
	 */
	public static float widthOf(DisplayObject o) {
		if (o instanceof ContentBase) {
			((ContentBase) o).validate();
			return ((ContentBase) o).getWidth();
		}
		// Objects that are neither images nor contents count as 0.
		return o instanceof Image ? ((Image) o).getWidth() : 0;
	}

	public static float heightOf(DisplayObject o) {
		if (o instanceof ContentBase) {
			((ContentBase) o).validate();
			return ((ContentBase) o).getHeight();
		}
		return o instanceof Image ? ((Image) o).getHeight() : 0;
	}
}
