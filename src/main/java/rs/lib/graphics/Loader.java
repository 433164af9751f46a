/*
 * Binds a load task to the texture whose bitmap it fills; the nested factory narrows create() to
 * return a Loader.
 */
package rs.lib.graphics;

/**
 * Loads the bitmap of one texture.
 */
public abstract class Loader extends LoadTask {
	protected Texture myBaseTexture;

	public Loader(Texture texture) {
		myBaseTexture = texture;
	}

	public Texture getTexture() {
		return myBaseTexture;
	}

	public static abstract class TextureLoader extends LoadTask.Factory {
		@Override
		public abstract Loader create();
	}
}
