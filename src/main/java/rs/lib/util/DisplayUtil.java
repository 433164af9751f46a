package rs.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Point2;

public class DisplayUtil {

	/** Screen width and height in pixels, in the current orientation. */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Index 0 is the width, index 1 the height.
		return new int[] {metrics.widthPixels, metrics.heightPixels};
	}

	public static float getScreenWidthDp(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Pixels over density give dp, e.g. 1080 px at density 3 is 360 dp.
		return metrics.widthPixels / metrics.density;
	}

	/** Stage coordinates to the object's own; out may be global. */
	public static Point2 globalToLocal(DisplayObject dob, Point2 global, Point2 out) {
		return dob.globalToLocal(global, out);
	}

	/**
	 * The width is set first, then the height.
	 */
	public static void setSize(DisplayObject dob, float width, float height) {
		dob.setWidth(width);
		dob.setHeight(height);
	}
}
