package rs.lib.controls;

import rs.lib.controls.layout.Layout;

/**
 * A container whose layout places its children and sizes it.
 */
public class LayoutContainer extends Container {
	private final Layout myLayout;

	public LayoutContainer(Layout layout) {
		myLayout = layout;
	}

	@Override
	protected void doLayout() {
		// The layout sets this container's size, which lays it out again only if the size changed.
		myLayout.apply(this);
	}
}
