package rs.lib.util;

public class UrlUtil {

	/** True for an http or https url. */
	public static boolean isUrl(String s) {
		return s != null && s.matches("[a-zA-Z][a-zA-Z0-9+.-]*://.*");
	}

	public static boolean isFileUrl(String s) {
		return s != null && s.startsWith("file://");
	}
}
