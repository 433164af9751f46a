package yo.lib.model.weather;

import rs.lib.locale.Strings;
import rs.lib.time.Clock;
import rs.lib.units.UnitManager;
import yo.lib.model.weather.model.Weather;

/**
 * Weather values as text in the selected unit system.
 */
public class WeatherUtil {
	private static final String[] DIRECTIONS = new String[] {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
	private static final String[] DIRECTION_NAMES = new String[] {"North", "North-northeast", "Northeast", "East-northeast", "East", "East-southeast", "Southeast", "South-southeast", "South", "South-southwest", "Southwest", "West-southwest", "West", "West-northwest", "Northwest", "North-northwest"};

	/**
	 * E.g. "12°C" with the unit, "12°" with the degree sign only, "12" with neither.
	 */
	public static String formatTemperature(float value, boolean withUnit, boolean withDegree) {
		String text = UnitManager.getInstance().formatValue("temperature", value, withUnit);
		// The degree sign is added only without the unit, whose text already carries it, e.g.
		// "12°C".
		if (!withUnit && withDegree) text += "°";
		return text;
	}

	/**
	 * "?" when the weather has no temperature.
	 */
	public static String formatTemperature(Weather weather, boolean withUnit, boolean withDegree) {
		// "?" when there is no weather or the temperature is not provided.
		if (!weather.have || !weather.temperature.isProvided()) return "?";
		return formatTemperature(weather.temperature.getValue(), withUnit, withDegree);
	}

	public static String formatTemperature(Weather weather, boolean withUnit) {
		return formatTemperature(weather, withUnit, true);
	}

	/**
	 * The compass point the wind comes from, e.g. "NW" (short) or "Northwest", optionally with the
	 * degrees: "NW 315°".
	 */
	public static String formatWindDirection(float degrees, boolean isShort, boolean withDegrees) {
		// Degrees are first folded into 0–360, so -45 becomes 315, and rounded to one of 16
		// sectors of 22.5°. 315/22.5 = 14 gives "NW"; 350 rounds to 16, which wraps to 0, "N".
		int i = Math.round(((degrees % 360 + 360) % 360) / 22.5f) % 16;
		String text = isShort ? Strings.get(DIRECTIONS[i]) : Strings.get(DIRECTION_NAMES[i]);
		if (withDegrees) text += " " + Math.round(degrees) + "°";
		return text;
	}

	/**
	 * E.g. "1013 mbar"; "?" when the weather has no pressure.
	 */
	public static String formatPressureValue(Weather weather) {
		if (!weather.have || !weather.pressure.isProvided()) return "?";
		return UnitManager.getInstance().formatValue("pressure", weather.pressure.getValue(), true);
	}

	/**
	 * Seconds since the observation, -1 when the weather has no time.
	 */
	public static long getWeatherAgeSec(Weather weather) {
		if (!weather.have || weather.updateTime == null) return -1;
		// Clamped to 0 when the observation time lies after the device clock.
		return Math.max(0, (Clock.now().getTime() - weather.updateTime.getTime()) / 1000);
	}

	/**
	 * E.g. "Updated 5 min ago"; "" when the weather has no time.
	 */
	public static String formatUpdateTime(Weather weather) {
		long ageSec = getWeatherAgeSec(weather);
		if (ageSec == -1) return "";
		// Whole minutes, rounded down: 59 s gives "just now", and 150 min gives "Updated 2 h ago".
		long min = ageSec / 60;
		if (min == 0) return Strings.get("Updated just now");
		if (min < 60) return Strings.format("Updated {0} min ago", min);
		return Strings.format("Updated {0} h ago", min / 60);
	}
}
