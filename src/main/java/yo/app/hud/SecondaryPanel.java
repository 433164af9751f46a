/*
 * A two-line text panel, wind and pressure, rebuilt from the moment model's weather on each model
 * change. The listener is added in the constructor and removed in dispose.
 */
package yo.app.hud;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Strings;
import rs.lib.units.UnitManager;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

/**
 * Wind and pressure of the moment's weather; hidden without weather.
 */
public class SecondaryPanel extends TextPanel {
	private final MomentModel myModel;

	private final EventListener onModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	public SecondaryPanel(Hud hud) {
		super(hud.stage.smallFontStyle);
		name = "secondary-panel";
		myModel = hud.getApp().getLocationController().getMomentModel();
		myModel.onChange.add(onModelChange);
		update();
	}

	@Override
	public void dispose() {
		myModel.onChange.remove(onModelChange);
		super.dispose();
	}

	private void update() {
		Weather weather = myModel.weather;
		// Without weather the panel is hidden and its old lines are left untouched.
		setVisible(weather.have);
		if (!weather.have) return;
		// A missing speed shows as "?". A given direction goes in front, so a direction without a
		// speed reads as the direction followed by " ?".
		String wind = weather.wind.speed.isProvided() ? UnitManager.getInstance().formatValue("wind_speed", weather.wind.speed.getValue(), true) : "?";
		if (weather.wind.direction.isProvided()) wind = WeatherUtil.formatWindDirection(weather.wind.direction.getValue(), true, false) + " " + wind;
		setLines(Strings.get("Wind") + " " + wind, Strings.get("Pressure") + " " + WeatherUtil.formatPressureValue(weather));
	}
}
