/*
 * Full-stage dimmed layer with two centred buttons. show resets the choice and makes the layer
 * visible, a tap runs the listener built in createButton, and doLayout sizes everything from the
 * stage and its dpi scale.
 */
package yo.app.view.hud;

import rs.lib.controls.Button;
import rs.lib.controls.Container;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.Stub;
import rs.lib.locale.Strings;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;

/**
 * Covers the stage while an alarm rings, with "Snooze" (action 1) and "Dismiss" (action 2) buttons.
 * A tap on one hides the overlay, sets action and dispatches actionEvent.
 */
public class AlarmOverlay extends Container {
	public EventDispatcher actionEvent = new EventDispatcher();
	/**
	 * 0 from show until a button is tapped, so listeners can tell a real choice from none.
	 */
	public int action;
	private final Stub myBackground = new Stub();
	private final Button mySnoozeButton;
	private final Button myDismissButton;

	public AlarmOverlay(FontStyle fontStyle) {
		name = "alarm-overlay";
		setVisible(false);
		myBackground.setColor(0x000000);
		myBackground.setAlpha(0.4f);
		addChild(myBackground);
		mySnoozeButton = createButton(fontStyle, Strings.get("Snooze"), 1);
		myDismissButton = createButton(fontStyle, Strings.get("Dismiss"), 2);
	}

	private Button createButton(FontStyle fontStyle, String text, final int buttonAction) {
		TextField label = new TextField(fontStyle);
		label.setColor(0xffffff);
		label.setText(text);
		Button button = new Button();
		button.setIcon(label);
		button.onAction.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				// Order matters: the overlay is hidden and action set before dispatch, so a
				// listener sees isShown false and reads the tapped button's action.
				hide();
				action = buttonAction;
				actionEvent.dispatch(null);
			}
		});
		addChild(button);
		return button;
	}

	public void show() {
		action = 0;
		setVisible(true);
		invalidate();
	}

	public void hide() {
		setVisible(false);
	}

	public boolean isShown() {
		return isVisible();
	}

	@Override
	protected void doLayout() {
		if (stage == null) return;
		float scale = stage.getUiManager().dpiScale;
		setWidth(stage.getWidth());
		setHeight(stage.getHeight());
		myBackground.setWidth(getWidth());
		myBackground.setHeight(getHeight());
		// Buttons are 48 dp tall, so snooze ends 16 dp above the centre and dismiss starts 16 dp
		// below it, a 32 dp gap around the middle; with scale 2 and height 1000, y is 372 and 532.
		layoutButton(mySnoozeButton, scale, getHeight() / 2 - 64 * scale);
		layoutButton(myDismissButton, scale, getHeight() / 2 + 16 * scale);
	}

	private void layoutButton(Button button, float scale, float y) {
		button.setWidth(160 * scale);
		button.setHeight(48 * scale);
		button.validate();
		// Centred and floored to whole pixels: a 1080 wide stage at scale 2 gives a 320 wide
		// button at x 380.
		button.setX((float) Math.floor((getWidth() - button.getWidth()) / 2));
		button.setY((float) Math.floor(y));
	}
}
