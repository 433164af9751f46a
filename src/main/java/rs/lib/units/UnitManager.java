package rs.lib.units;

import java.util.LinkedHashMap;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.Strings;

/**
 * The unit systems and the one selected for display. Weather values are kept in the units of the
 * "cwf" system (c, mps, mbar); formatValue shows them in the selected system.
 */
public class UnitManager {
	private static UnitManager ourInstance;

	public static UnitManager getInstance() {
		if (ourInstance == null) ourInstance = new UnitManager();
		return ourInstance;
	}

	/** Dispatched when the selected system or its units change. */
	public final EventDispatcher onChange = new EventDispatcher();

	/**
	 * Keeps the systems in the order they are added.
	 */
	private final Map<String, UnitSystem> mySystems = new LinkedHashMap<>();
	private UnitSystem mySelected;

	private UnitManager() {
		add(new UnitSystem("cwf", "c", "mps", "mbar"));
		add(new UnitSystem("metric", "c", "mps", "mbar"));
		add(new UnitSystem("us", "f", "mph", "inhg"));
		add(new UnitSystem("uk", "c", "mph", "mbar"));
		add(new UnitSystem("custom", "c", "kph", "mmhg"));
		// Picked from the locale's country; "cwf" and "custom" are never the default.
		mySelected = findUnitSystem(getDefaultId());
	}

	private void add(UnitSystem system) {
		mySystems.put(system.getId(), system);
	}

	/** "us" in the USA, Liberia and Myanmar, "uk" in the United Kingdom, else "metric". */
	public String getDefaultId() {
		String country = Strings.getLocale().getCountry();
		if ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) return "us";
		if ("GB".equals(country)) return "uk";
		return "metric";
	}

	/** The system with the id, or null. */
	public UnitSystem findUnitSystem(String id) {
		return mySystems.get(id);
	}

	public void select(String id) {
		UnitSystem system = findUnitSystem(id);
		if (system == null) throw new IllegalArgumentException("Unknown unit system: " + id);
		// Selecting the current system again dispatches nothing.
		if (system == mySelected) return;
		mySelected = system;
		onChange.dispatch(new Event("change"));
	}

	public UnitSystem getCurrentUnitSystem() {
		return mySelected;
	}

	/**
	 * A value in "cwf" units shown in the selected unit: rounded (inches of mercury to 2
	 * decimals), with the unit name when withUnit, e.g. "68°F" or "5 m/s".
	 */
	public String formatValue(String aspect, float value, boolean withUnit) {
		// mySelected is never null: every default id exists and select rejects unknown ids.
		String unit = mySelected.getUnit(aspect);
		// Stored values are in "cwf" units, so its unit for the aspect is the source, e.g. 20 c
		// shows 68 in "us".
		float v = UnitConverter.getInstance().convert(findUnitSystem("cwf").getUnit(aspect), unit, value);
		// Only inHg keeps decimals, e.g. 1013.25 mbar gives 29.92; all other values round to an
		// integer.
		String text = "inhg".equals(unit) ? String.format(Strings.getLocale(), "%.2f", v) : Integer.toString(Math.round(v));
		if (!withUnit) return text;
		String name = UnitLocale.getUnitName(unit);
		// Temperature takes its symbol with no space between them.
		return "temperature".equals(aspect) ? text + name : text + " " + name;
	}
}
