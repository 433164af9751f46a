package rs.lib.units;

import java.util.HashMap;
import java.util.Map;

import rs.lib.locale.Strings;

public class UnitLocale {
	/**
	 * Keyed by the unit ids UnitConverter knows.
	 */
	private static final Map<String, String> NAMES = new HashMap<>();
	static {
		NAMES.put("c", "°C");
		NAMES.put("f", "°F");
		NAMES.put("mps", "m/s");
		NAMES.put("kph", "km/h");
		NAMES.put("mph", "mph");
		NAMES.put("kn", "kn");
		NAMES.put("mbar", "mbar");
		NAMES.put("inhg", "inHg");
		NAMES.put("mmhg", "mmHg");
	}

	/** The unit's short name in the app's language, e.g. "km/h" for "kph". */
	public static String getUnitName(String unit) {
		String name = NAMES.get(unit);
		// An unknown id goes to Strings.get as the id itself.
		return Strings.get(name != null ? name : unit);
	}
}
