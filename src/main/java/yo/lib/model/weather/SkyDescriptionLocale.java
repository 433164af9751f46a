package yo.lib.model.weather;

import rs.lib.locale.Strings;

/**
 * The sky description of a weather answer ("Partly cloudy") in the app's language.
 */
public class SkyDescriptionLocale {
	public static String get(String description) {
		// The description text itself is the translation key.
		return Strings.get(description);
	}
}
