package yo.lib.utils;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {
	/**
	 * Rotation in degrees (0, 90, 180, 270) that the photo's EXIF orientation asks for; 0 when the
	 * stream has no readable EXIF data.
	 */
	public static int getRotation(InputStream is) {
		int orientation;
		try {
			orientation = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		catch (IOException | RuntimeException e) {
			// Unreadable or missing EXIF data counts as no rotation instead of failing the caller.
			return 0;
		}
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			// Flipped and transposed orientations also give 0; only pure rotations are reported.
			default: return 0;
		}
	}
}
