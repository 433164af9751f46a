package rs.lib.graphics;

/**
 * A rectangle of a texture, in texture pixels.
 */
public class TextureRegion {
	public final Texture texture;
	/**
	 * In texture pixels; Image takes its starting size from it.
	 */
	public final Rect2 rect;

	public TextureRegion(Texture texture, Rect2 rect) {
		this.texture = texture;
		this.rect = rect;
	}
}
