/*
 * Adds nothing to PointF; callers may use either name.
 */
package rs.lib.graphics;

public class Point extends PointF {
	public Point() {
	}

	public Point(float x, float y) {
		super(x, y);
	}
}
