package yo.lib.skyeraser.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class PreviewTransform {
	/**
	 * Sets matrix so a width x height bitmap, turned by rotation degrees, fills dst.
	 */
	public static void applyTransform(int width, int height, Rect dst, Matrix matrix, int rotation) {
		matrix.setRotate(rotation);
		RectF bounds = new RectF(0, 0, width, height);
		matrix.mapRect(bounds);
		// Rotating about the origin can move the bounds into negative coordinates; this shifts
		// them back. For example, 90 degrees on 400x300 gives x from -300 to 0, so everything
		// moves 300 to the right.
		matrix.postTranslate(-bounds.left, -bounds.top);
		// The scale is not uniform, so the bitmap is stretched unless dst has the rotated aspect.
		matrix.postScale(dst.width() / bounds.width(), dst.height() / bounds.height());
		matrix.postTranslate(dst.left, dst.top);
	}
}
