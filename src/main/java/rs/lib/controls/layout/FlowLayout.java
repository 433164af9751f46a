package rs.lib.controls.layout;

import rs.lib.controls.Container;
import rs.lib.graphics.DisplayObject;

/**
 * Puts the visible children one after another, in a column (VERTICAL) or a row (HORIZONTAL),
 * with gaps between them and padding around. Across, the line is as thick as its thickest child
 * and at least minItemSize; centerItems centres the children across it.
 */
public class FlowLayout extends Layout {
	public static final int VERTICAL = 1;
	public static final int HORIZONTAL = 2;
	public boolean centerItems = false;
	private int myOrientation = VERTICAL;
	private float myGap;
	private float myPadding;
	private float myMinItemSize;

	public void setOrientation(int value) {
		myOrientation = value;
	}

	public void setGap(float value) {
		myGap = value;
	}

	public void setPadding(float value) {
		myPadding = value;
	}

	public void setMinItemSize(float value) {
		myMinItemSize = value;
	}

	@Override
	public void apply(Container container) {
		boolean row = myOrientation == HORIZONTAL;
		// Padding is added to the children but not to the minimum: child 20, padding 4 and min 24
		// give 28, while min 40 gives 40.
		float across = myMinItemSize;
		for (DisplayObject child : container.children) {
			if (!child.isVisible()) continue;
			across = Math.max(across, (row ? heightOf(child) : widthOf(child)) + 2 * myPadding);
		}
		float along = myPadding;
		boolean first = true;
		for (DisplayObject child : container.children) {
			if (!child.isVisible()) continue;
			// The gap goes only between visible children; hidden ones take no space.
			if (!first) along += myGap;
			first = false;
			float w = widthOf(child);
			float h = heightOf(child);
			// Centred children ignore the padding and are floored to whole pixels; the others sit
			// at the padding.
			float offset = centerItems ? (float) Math.floor((across - (row ? h : w)) / 2) : myPadding;
			child.setX(row ? along : offset);
			child.setY(row ? offset : along);
			along += row ? w : h;
		}
		// With no visible children, the length is 2 * padding and the thickness is minItemSize.
		along += myPadding;
		// Sizing the container invalidates it again only when the size changed.
		container.setWidth(row ? along : across);
		container.setHeight(row ? across : along);
	}
}
