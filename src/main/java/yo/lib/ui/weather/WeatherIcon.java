package yo.lib.ui.weather;

/**
 * Indexes into the weather icon sets (drawables weather_icons_color_large_00 and on, in this
 * order, so a drawable id is the set's first id plus the index).
 */
public class WeatherIcon {
	/**
	 * 0 is for a sky the picker does not know. Values must stay contiguous and in drawable order,
	 * because drawable ids are found by offset.
	 */
	public static final int UNSUPPORTED = 0;
	public static final int CLEAR_DAY = 1;
	public static final int CLEAR_NIGHT = 2;
	public static final int FAIR_DAY = 3;
	public static final int FAIR_NIGHT = 4;
	public static final int PARTLY_CLOUDY_DAY = 5;
	public static final int PARTLY_CLOUDY_NIGHT = 6;
	public static final int MOSTLY_CLOUDY_DAY = 7;
	public static final int MOSTLY_CLOUDY_NIGHT = 8;
	public static final int OVERCAST = 9;
	public static final int LIGHT_RAIN = 10;
	public static final int RAIN = 11;
	public static final int HEAVY_RAIN = 12;
	public static final int LIGHT_SNOW = 13;
	public static final int SNOW = 14;
	public static final int HEAVY_SNOW = 15;
}
