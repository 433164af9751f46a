package rs.lib.graphics;

/**
 * A point or vector of two floats. Vector2, PointF and Point extend it, so the names the callers
 * use pass for one another.
 */
public class Point2 {
	/**
	 * Public and mutable: the transform methods change points in place.
	 */
	public float x;
	public float y;

	public Point2() {
	}

	public Point2(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
