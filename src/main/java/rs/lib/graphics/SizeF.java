/*
 * Adds nothing to Size2; it is one more name for a width and height.
 */
package rs.lib.graphics;

public class SizeF extends Size2 {
	public SizeF() {
	}

	public SizeF(float width, float height) {
		super(width, height);
	}
}
