package rs.lib.graphics;

/**
 * One picture of an animation: a texture region.
 */
public class Frame {
	public final TextureRegion region;

	public Frame(TextureRegion region) {
		this.region = region;
	}

	/**
	 * A frame has no texture of its own, only its region's.
	 */
	public Texture getTexture() {
		return region.texture;
	}
}
