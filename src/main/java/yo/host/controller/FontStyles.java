/*
 * Two sans-serif styles scaled by the display scale, medium 16 and small 12, so a scale of 2 gives
 * 32 and 24; every call returns the same instances.
 */
package yo.host.controller;

import rs.lib.LibFlags;
import rs.lib.font.FontManager;
import rs.lib.text.FontStyle;

/**
 * The app's font styles for texts drawn on the stage.
 */
public class FontStyles {
	private static final String FONT_NAME = "sans-serif";
	private final FontStyle myMediumFontStyle;
	private final FontStyle mySmallFontStyle;

	public FontStyles(FontManager fontManager) {
		myMediumFontStyle = new FontStyle(FONT_NAME, 16 * LibFlags.displayScale);
		mySmallFontStyle = new FontStyle(FONT_NAME, 12 * LibFlags.displayScale);
	}

	public FontStyle getMediumFontStyle() {
		return myMediumFontStyle;
	}

	public FontStyle getSmallFontStyle() {
		return mySmallFontStyle;
	}
}
