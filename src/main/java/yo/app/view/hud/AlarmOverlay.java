package yo.app.view.hud;

import rs.lib.controls.Button;
import rs.lib.controls.Container;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;
import rs.lib.text.TextField;

import yo.app.hud.Hud;

/**
 * Shown over the HUD while an alarm rings: "Snooze" (action 1) and "Dismiss" (action 2).
 * actionEvent tells the chosen action.
 */
public class AlarmOverlay extends Container {
	public EventDispatcher actionEvent = new EventDispatcher();
	public int action;
	private final Hud myHud;
	private final Button mySnoozeButton = new Button();
	private final Button myDismissButton = new Button();

	public AlarmOverlay(Hud hud) {
		name = "alarm-overlay";
		myHud = hud;
		setVisible(false);
		addButton(mySnoozeButton, Strings.get("Snooze"), 1);
		addButton(myDismissButton, Strings.get("Dismiss"), 2);
	}

	private void addButton(Button button, String text, final int buttonAction) {
		TextField label = new TextField(myHud.stage.mediumFontStyle);
		label.setColor(0xffffff);
		label.setText(text);
		button.setIcon(label);
		button.onAction.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				action = buttonAction;
				actionEvent.dispatch(null);
			}
		});
		addChild(button);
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
		float scale = myHud.stage.getUiManager().dpiScale;
		mySnoozeButton.validate();
		myDismissButton.validate();
		setWidth(myHud.getWidth());
		setHeight(myHud.getHeight());
		mySnoozeButton.setX((float) Math.floor((getWidth() - mySnoozeButton.getWidth()) / 2));
		mySnoozeButton.setY((float) Math.floor(getHeight() / 2 - mySnoozeButton.getHeight() - 16 * scale));
		myDismissButton.setX((float) Math.floor((getWidth() - myDismissButton.getWidth()) / 2));
		myDismissButton.setY((float) Math.floor(getHeight() / 2 + 16 * scale));
	}
}
