/*
 * Adds nothing to Vector2; it is one more name for the same two floats.
 */
package rs.lib.graphics;

public class PointF extends Vector2 {
	public PointF() {
	}

	public PointF(float x, float y) {
		super(x, y);
	}
}
