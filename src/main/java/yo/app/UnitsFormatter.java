package yo.app;

import rs.lib.units.UnitLocale;
import rs.lib.units.UnitManager;
import rs.lib.units.UnitSystem;

/**
 * The units the app shows, e.g. "°C, m/s, mbar", for the settings screen.
 */
public class UnitsFormatter {
	/**
	 * The summary's order, using UnitSystem's aspect keys.
	 */
	private static final String[] ASPECTS = new String[] {"temperature", "wind_speed", "pressure"};

	public static String getSummary() {
		UnitSystem system = UnitManager.getInstance().getCurrentUnitSystem();
		StringBuilder text = new StringBuilder();
		for (String aspect : ASPECTS) {
			// A separator goes only between names.
			if (text.length() != 0) text.append(", ");
			text.append(UnitLocale.getUnitName(system.getUnit(aspect)));
		}
		return text.toString();
	}
}
