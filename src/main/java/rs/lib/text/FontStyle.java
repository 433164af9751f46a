package rs.lib.text;

/**
 * The font of a text field: a font name and a size in pixels.
 */
public class FontStyle {
	/**
	 * Passed to Typeface.create as the family name; size becomes the Paint's text size.
	 */
	public final String fontName;
	public final float size;

	public FontStyle(String fontName, float size) {
		this.fontName = fontName;
		this.size = size;
	}
}
