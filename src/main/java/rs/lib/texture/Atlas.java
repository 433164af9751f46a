package rs.lib.texture;

import java.util.HashMap;

import rs.lib.graphics.Frame;
import rs.lib.graphics.Rect2;
import rs.lib.graphics.Texture;
import rs.lib.graphics.TextureRegion;

/**
 * One texture holding many named pictures.
 */
public class Atlas {
	private final Texture myTexture;
	/**
	 * Maps each picture name to its pixel rectangle within the texture.
	 */
	private final HashMap<String, Rect2> myRects;

	public Atlas(Texture texture, HashMap<String, Rect2> rects) {
		myTexture = texture;
		myRects = rects;
	}

	/**
	 * The named picture, null when the atlas has none of that name.
	 */
	public TextureRegion getTexture(String name) {
		Rect2 rect = myRects.get(name);
		// A new region is made on every call; none are cached.
		return rect == null ? null : new TextureRegion(myTexture, rect);
	}

	public Frame getFrame(String name) {
		TextureRegion region = getTexture(name);
		return region == null ? null : new Frame(region);
	}

	/**
	 * This disposes the texture that every region and frame taken from this atlas draws from.
	 */
	public void dispose() {
		myTexture.dispose();
	}
}
