/*
 * An Image under another name; it adds no behaviour.
 */
package rs.lib.graphics;

public class Sprite extends Image {
	public Sprite(TextureRegion region) {
		super(region);
	}
}
