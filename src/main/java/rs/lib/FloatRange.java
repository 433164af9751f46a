package rs.lib;

/**
 * A Range under the name the landscape info uses.
 */
public class FloatRange extends Range {
	/**
	 * Adds nothing to Range; both values are stored as given.
	 */
	public FloatRange(float min, float max) {
		super(min, max);
	}
}
