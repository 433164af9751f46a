package yo.lib.stage;

import rs.lib.font.FontManager;
import rs.lib.graphics.Application;

/**
 * GL side of a YoStage: textures (createTexture()) and fonts.
 */
public class YoRenderer extends Application {
	/**
	 * Each renderer has its own font manager.
	 */
	public final Fonts fonts = new Fonts();

	public YoRenderer(String name) {
		super(name);
	}

	public static class Fonts {
		private final FontManager myFontManager = new FontManager();

		public FontManager getFontManager() {
			return myFontManager;
		}
	}
}
