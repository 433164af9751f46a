/*
 * Bundles what one widget draws from: its options, a Location bound to the host's location manager
 * under the key "widget" plus the widget id and set to the options' location id, and a MomentModel
 * on that location. dispose releases the moment model before the location it was built on.
 */
package yo.widget;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIconPicker;

/**
 * What one widget shows: its location with the weather and the moment it looks at.
 */
public class WidgetData {
	private final WidgetOptions options;
	private final Location location;
	private final MomentModel momentModel;

	public WidgetData(WidgetOptions options) {
		this.options = options;
		HostModel hostModel = Host.getInstance().getHostModel();
		location = new Location(hostModel.getLocationManager(), "widget" + options.widgetId);
		location.setId(options.locationId);
		momentModel = new MomentModel(location, "widget" + options.widgetId);
	}

	public void dispose() {
		momentModel.dispose();
		location.dispose();
	}

	public WidgetOptions getOptions() {
		return options;
	}

	public Location getLocation() {
		return location;
	}

	public MomentModel getMomentModel() {
		return momentModel;
	}

	/**
	 * Not cached: each call asks the host model for its current picker.
	 */
	public WeatherIconPicker getIconSet() {
		return Host.getInstance().getHostModel().getWeatherIconPicker();
	}
}
