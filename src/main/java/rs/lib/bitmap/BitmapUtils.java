package rs.lib.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {
	/**
	 * Returns the bitmap turned clockwise by degrees; the source is recycled when a new bitmap is
	 * made (not for 0).
	 */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		// Multiples of 360, negative ones too, return the same bitmap, not recycled.
		if (degrees % 360 == 0) return bitmap;
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may hand back the source itself, which must stay usable then.
		if (result != bitmap) bitmap.recycle();
		return result;
	}
}
