package yo.lib.skyeraser.core.source;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a photo or landscape Uri; a plain path without a scheme counts as a file.
 */
public class SourceOpener {
	public static InputStream open(Context context, Uri uri) throws IOException {
		String scheme = uri.getScheme();
		// A Uri without a scheme, e.g. "/sdcard/a.jpg", opens as a file; every other scheme goes
		// through the ContentResolver.
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			return new FileInputStream(uri.getPath());
		}
		return context.getContentResolver().openInputStream(uri);
	}
}
