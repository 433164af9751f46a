package rs.lib.util;

import android.net.Uri;

import java.util.Locale;

public class ImageUtil {
	private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp"};

	/** True for a MIME type such as "image/jpeg" or "image/*". */
	public static boolean isImageType(String mimeType) {
		// Locale.US lowercases the same on every device language.
		return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("image/");
	}

	/** True when the uri's path ends with an image file extension. */
	public static boolean isImageUri(Uri uri) {
		if (uri == null || uri.getPath() == null) return false;
		// Query and fragment are not in the path, so they cannot spoil the extension check.
		String path = uri.getPath().toLowerCase(Locale.US);
		for (String extension : IMAGE_EXTENSIONS) {
			if (path.endsWith(extension)) return true;
		}
		return false;
	}
}
