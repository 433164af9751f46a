package rs.lib.util;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceInfo {

	/** A tablet is a device whose screen is large or extra large. */
	public static boolean isTablet(Context context) {
		// The mask keeps only the size bits; sizes are ordered, so large and extra large both
		// pass.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}
}
