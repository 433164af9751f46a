package yo.lib.stage.landscape;

import rs.lib.graphics.DisplayContainer;
import rs.lib.graphics.DisplayObject;

/**
 * Top of a landscape's part tree; its content container is the landscape itself.
 */
public class LandscapeRootPart extends LandscapePart {

	public LandscapeRootPart(Landscape landscape) {
		super("root");
		// The landscape is set at once, so parts added later get it from add().
		setLandscape(landscape);
	}

	@Override
	protected DisplayContainer getParentContainer() {
		// The root's own container is not added anywhere; the landscape is the container for its
		// children.
		return null;
	}

	@Override
	public boolean isParallaxSetInDescendant() {
		// The root leaves parallax to its children.
		return true;
	}

	@Override
	public DisplayObject getDob() {
		return myLandscape;
	}

	@Override
	public DisplayContainer getContentContainer() {
		return myLandscape;
	}
}
