package rs.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

	/** Screen width and height in pixels, in the current orientation. */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] {metrics.widthPixels, metrics.heightPixels};
	}

	public static float getScreenWidthDp(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels / metrics.density;
	}
}
