package yo.app.hud;

import rs.lib.controls.Button;
import rs.lib.controls.Container;

/**
 * The HUD's top row: the button bar with the location button as its title.
 */
public class TopBar extends Container {
	private final ButtonBar myBar;
	private final Button myButton;

	public TopBar(ButtonBar bar, Button button) {
		name = "top-bar";
		myBar = bar;
		myButton = button;
		// Only the bar is a child. The button is found inside it, which getButtonX relies on.
		addChild(bar);
	}

	@Override
	protected void doLayout() {
		myBar.setWidth(getWidth());
		myBar.setHeight(getHeight());
		myBar.validate();
	}

	public Button getButton() {
		return myButton;
	}

	public float getButtonX() {
		// The button's X is relative to the bar, so the bar's X is added to get it in this bar.
		return myBar.getX() + getButton().getX();
	}
}
