package rs.lib.units;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts values between units of one aspect. Each unit is a linear function of its aspect's base
 * unit (c, mps, mbar): base = value * factor + offset.
 */
public class UnitConverter {
	private static UnitConverter ourInstance;

	/**
	 * Created on first use; every caller then shares one table.
	 */
	public static UnitConverter getInstance() {
		if (ourInstance == null) ourInstance = new UnitConverter();
		return ourInstance;
	}

	private final Map<String, double[]> myUnits = new HashMap<>();

	private UnitConverter() {
		unit("c", 1, 0);
		// Fahrenheit as c = f * 5/9 - 32 * 5/9, so 32 f maps to 0 c.
		unit("f", 5 / 9.0, -32 * 5 / 9.0);
		unit("mps", 1, 0);
		unit("kph", 1 / 3.6, 0);
		unit("mph", 0.44704, 0);
		unit("kn", 1852 / 3600.0, 0);
		unit("mbar", 1, 0);
		unit("inhg", 33.8639, 0);
		unit("mmhg", 1.33322, 0);
	}

	private void unit(String id, double factor, double offset) {
		myUnits.put(id, new double[] {factor, offset});
	}

	/** The value in unit "from" expressed in unit "to", e.g. convert("c", "f", 20) gives 68. */
	public float convert(String from, String to, float value) {
		// The same unit returns the value as is, without a float round trip or a unit check.
		if (from.equals(to)) return value;
		double[] f = unitOf(from);
		double[] t = unitOf(to);
		// Into the base unit, then out of the target; e.g. 20 c to f: (20 + 160/9) / (5/9) = 68.
		double base = value * f[0] + f[1];
		return (float) ((base - t[1]) / t[0]);
	}

	private double[] unitOf(String id) {
		double[] u = myUnits.get(id);
		// An unknown id throws rather than converting with a wrong factor.
		if (u == null) throw new IllegalArgumentException("Unknown unit: " + id);
		return u;
	}
}
