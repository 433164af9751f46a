package rs.lib.util;

public class UrlUtil {

	/** True for an http or https url. */
	public static boolean isUrl(String s) {
		return s != null && (s.startsWith("http://") || s.startsWith("https://"));
	}

	public static boolean isFileUrl(String s) {
		return s != null && s.startsWith("file://");
	}
}
