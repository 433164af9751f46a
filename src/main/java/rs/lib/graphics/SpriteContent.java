package rs.lib.graphics;

/**
 * An image that is the content of a part (a landscape photo), so hit tests reach its pixels.
 */
public class SpriteContent extends Image {
	/**
	 * Its local box starts at the region's size, as for every Image.
	 */
	public SpriteContent(TextureRegion region) {
		super(region);
	}
}
