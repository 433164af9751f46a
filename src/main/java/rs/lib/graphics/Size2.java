package rs.lib.graphics;

/**
 * A width and height in floats. SizeF and Size extend it, so the names the callers use pass for
 * one another.
 */
public class Size2 {
	/**
	 * Public and mutable; nothing here checks for negative values.
	 */
	public float width;
	public float height;

	public Size2() {
	}

	public Size2(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
