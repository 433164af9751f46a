package yo.lib.model.location.weather;

/**
 * Which part of a location's weather changed.
 */
public class LocationWeatherDelta {
	/**
	 * The location switched; both parts were read again.
	 */
	public boolean all;
	public boolean current;
	public boolean forecast;
}
