/*
 * Holds a fixed pair of float bounds, set once at construction.
 */
package rs.lib;

public class Range {
	private final float myMin;
	private final float myMax;

	public Range(float min, float max) {
		myMin = min;
		myMax = max;
	}

	public float getMin() {
		return myMin;
	}

	public float getMax() {
		return myMax;
	}

	@Override
	public String toString() {
		// Prints as [0.5, 2.0] for Range(0.5f, 2f).
		return "[" + myMin + ", " + myMax + "]";
	}
}
