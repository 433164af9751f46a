package rs.lib.locale;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * The app's texts are English keys; get() returns the translation for the device language.
 * No translation tables are shipped, so find() answers null and get() the key itself.
 */
public class Strings {

	/** True when the device language is written right to left. */
	public static boolean isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;

	/** The translation of the key, or null when there is none. */
	public static String find(String key) {
		return null;
	}

	/** The translation of the key, or the key itself. */
	public static String get(String key) {
		String s = find(key);
		return s != null ? s : key;
	}

	/** The translation of the key with {0}, {1}... replaced by the arguments. */
	public static String format(String key, Object... args) {
		String s = get(key);
		for (int i = 0; i < args.length; i++) {
			// Each placeholder is replaced everywhere it occurs, in order, so an argument
			// containing "{1}" is itself replaced in the next round.
			s = s.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return s;
	}

	/** Label of the button that accepts an edit. */
	public static String acceptLabel() {
		return get("Accept");
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	/** The language code the server takes, e.g. "en". */
	public static String getServerLanguage(Locale locale) {
		return locale.getLanguage();
	}

	/**
	 * Pattern for Clock.formatDate: {0} weekday, {1} month, {2} day of month. US English puts the
	 * month first ("Monday, June 5"), others the day ("Monday, 5 June").
	 */
	public static String getDateFormat(Locale locale) {
		// Only the country is compared, so any locale with country US, es_US included, puts the
		// month first.
		return Locale.US.getCountry().equals(locale.getCountry()) ? "{0}, {1} {2}" : "{0}, {2} {1}";
	}
}
