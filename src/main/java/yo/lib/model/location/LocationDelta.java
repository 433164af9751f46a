package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * What changed in a Location since its last change event.
 */
public class LocationDelta {
	/**
	 * Set when every part may have changed, whatever the other flags say.
	 */
	public boolean all;
	/**
	 * The location was set to another id.
	 */
	public boolean switched;
	/**
	 * What "#home" resolves to changed.
	 */
	public boolean home;
	public boolean info;
	public boolean transientLocation;
	public LocationWeatherDelta weather;
}
