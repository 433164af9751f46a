package yo.lib.stage.landscape.parts;

import java.util.HashMap;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Rect2;
import rs.lib.graphics.Sprite;
import rs.lib.graphics.Texture;
import rs.lib.graphics.TextureRegion;

/**
 * The land's art for the current season: a display object is built for a key from the texture
 * put under that key.
 */
public class SpriteTreeSeasonBook {
	/**
	 * Textures are kept by key; a later put under the same key replaces the earlier texture.
	 */
	private final HashMap<String, Texture> myTextures = new HashMap<String, Texture>();

	public void putTexture(String key, Texture texture) {
		myTextures.put(key, texture);
	}

	/**
	 * Null when no texture was put under the key; the sprite covers the whole texture and is named
	 * by the key.
	 */
	public DisplayObject buildDobForKey(String key) {
		Texture texture = myTextures.get(key);
		if (texture == null) return null;
		Sprite sprite = new Sprite(new TextureRegion(texture, new Rect2(0, 0, texture.getWidth(), texture.getHeight())));
		sprite.name = key;
		return sprite;
	}
}
