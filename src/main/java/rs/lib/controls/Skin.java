package rs.lib.controls;

import rs.lib.graphics.Stub;

/**
 * The background of a button. In "alpha" mode it is clear and shows only while pressed or
 * highlighted.
 */
public class Skin extends Stub {
	public String mode = "alpha";
	private boolean myPressed;
	private boolean myHighlighted;

	public Skin() {
		update();
	}

	public void setPressed(boolean value) {
		myPressed = value;
		update();
	}

	public void startHighlight() {
		myHighlighted = true;
		update();
	}

	public void stopHighlight() {
		myHighlighted = false;
		update();
	}

	private void update() {
		// Other modes leave alpha as it is; mode is read only here, so a new mode shows at the
		// next state change.
		if ("alpha".equals(mode)) {
			// Pressed wins over highlight: 0.3 pressed, 0.15 highlighted, 0 otherwise.
			setAlpha(myPressed ? 0.3f : myHighlighted ? 0.15f : 0);
		}
	}
}
