package yo.lib;

import rs.lib.texture.TextureAtlas;

/**
 * What the library's screens share: the atlas of the HUD's pictures, put here once it is loaded.
 */
public class YoLibrary {
	private static YoLibrary ourInstance;

	public static synchronized YoLibrary getInstance() {
		if (ourInstance == null) ourInstance = new YoLibrary();
		return ourInstance;
	}

	/**
	 * Null until the atlas is loaded and put here.
	 */
	public TextureAtlas textures;
}
