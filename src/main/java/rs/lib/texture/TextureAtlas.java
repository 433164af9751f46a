package rs.lib.texture;

import java.util.HashMap;

import rs.lib.graphics.Rect2;
import rs.lib.graphics.Texture;

/**
 * The name some callers give Atlas.
 */
public class TextureAtlas extends Atlas {
	/**
	 * Made by AtlasTask; it overrides nothing, so it behaves exactly as Atlas.
	 */
	public TextureAtlas(Texture texture, HashMap<String, Rect2> rects) {
		super(texture, rects);
	}
}
