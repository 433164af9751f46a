package rs.lib.controls;

import rs.lib.display.ContentBase;

/**
 * A HUD control: laid out by doLayout, sized by its owner through setWidth/setHeight (which lay
 * it out again and dispatch onResize).
 */
public class Container extends ContentBase {
	private boolean myIsInitialised;

	public void init() {
		// doInit runs at most once, however often init is called.
		if (myIsInitialised) return;
		myIsInitialised = true;
		doInit();
	}

	protected void doInit() {
	}

	@Override
	public void setWidth(float value) {
		// An unchanged size returns early, with no layout and no onResize. This ends the loop when
		// doLayout sets the size it already has.
		if (myWidth == value) return;
		myWidth = value;
		invalidate();
		onResize.dispatch(null);
	}

	@Override
	public void setHeight(float value) {
		if (myHeight == value) return;
		myHeight = value;
		invalidate();
		onResize.dispatch(null);
	}
}
