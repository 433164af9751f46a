package rs.lib.util;

import java.util.Locale;

public class StringUtil {

	/** At least two digits, e.g. 7 gives "07", 12 gives "12". */
	public static String zeroPad(int n) {
		// Locale.US keeps the digits ASCII on every device language.
		return String.format(Locale.US, "%02d", n);
	}
}
