/*
 * Adds nothing to SizeF except a width-and-height constructor.
 */
package rs.lib.graphics;

public class Size extends SizeF {
	public Size(float width, float height) {
		super(width, height);
	}
}
