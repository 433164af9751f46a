/*
 * A rectangle given as its top-left corner plus width and height, all as mutable floats.
 */
package rs.lib.graphics;

public class Rect2 {
	public float x;
	public float y;
	public float width;
	public float height;

	public Rect2(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
