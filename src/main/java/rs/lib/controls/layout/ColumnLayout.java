package rs.lib.controls.layout;

/**
 * A vertical flow.
 */
public class ColumnLayout extends FlowLayout {
	public ColumnLayout() {
		// Same as FlowLayout's default, set explicitly.
		setOrientation(VERTICAL);
	}
}
