package rs.lib.font;

/**
 * The fonts of a stage's renderer; fontStyles holds the app's named font styles
 * (yo.host.controller.FontStyles).
 */
public class FontManager {
	/**
	 * Null until set; users cast it to the style class.
	 */
	public Object fontStyles;
}
