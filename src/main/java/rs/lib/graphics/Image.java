package rs.lib.graphics;

/**
 * Shows a texture region stretched over its local box, which starts at the region's size.
 */
public class Image extends DisplayObject {
	protected TextureRegion myRegion;

	public Image(TextureRegion region) {
		myRegion = region;
		myWidth = region.rect.width;
		myHeight = region.rect.height;
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	public Texture getTexture() {
		return myRegion.texture;
	}

	/**
	 * ARGB of the texture pixel under the local point.
	 */
	public int readPixel(int x, int y) {
		Rect2 r = myRegion.rect;
		// Scales the local point into the region. A region 100 pixels wide at x 200, shown 50
		// wide: local x 10 reads texture x 220.
		int tx = (int) (r.x + x * r.width / myWidth);
		int ty = (int) (r.y + y * r.height / myHeight);
		return (int) myRegion.texture.readPixel(tx, ty);
	}
}
