package yo.app.hud;

import rs.lib.controls.Container;

import yo.lib.ui.TimeIndicator;

/**
 * The bar at the bottom of the HUD with the time indicator at its start.
 */
public class TimeBar extends Container {
	private final Hud myHud;
	private final TimeIndicator myTimeIndicator;

	public TimeBar(Hud hud) {
		myHud = hud;
		name = "time-bar";
		myTimeIndicator = new TimeIndicator(hud.getApp().getLocationController().getMomentModel(), hud.stage.mediumFontStyle);
		addChild(myTimeIndicator);
	}

	@Override
	protected void doLayout() {
		myTimeIndicator.validate();
		myTimeIndicator.setX(myHud.sideMargin);
		// Centred vertically, floored to a whole pixel. A 48 px bar and a 21 px indicator give y
		// 13.
		myTimeIndicator.setY((float) Math.floor((getHeight() - myTimeIndicator.getHeight()) / 2));
	}

	public TimeIndicator getTimeIndicator() {
		return myTimeIndicator;
	}
}
