/*
 * Adds nothing to Point2; it is one more name for two floats.
 */
package rs.lib.graphics;

public class Vector2 extends Point2 {
	public Vector2() {
	}

	public Vector2(float x, float y) {
		super(x, y);
	}
}
