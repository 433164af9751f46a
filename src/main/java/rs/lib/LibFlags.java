package rs.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * What the library knows about the device: screen size class, density, and a few switches.
 * Filled by init(), which AppHost calls.
 */
public class LibFlags {
	public static final String[] dpiIds = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
	private static final float[] DPI_SCALES = {0.75f, 1, 1.5f, 2, 3, 4};

	public static int dpi = DisplayMetrics.DENSITY_DEFAULT;
	public static int dpiIndex = 1;
	public static float displayScale = 1;
	/**
	 * Configuration.SCREENLAYOUT_SIZE_*: 1 small, 2 normal, 3 large, 4 xlarge.
	 */
	public static int screenSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
	public static boolean largeScreen = false;
	public static boolean compactLayout = false;
	public static boolean portraitOnly = true;
	public static boolean infoFlowAlwaysVisible = false;
	public static boolean isWallpaper = false;
	public static boolean forceLandscapeReload = false;
	public static boolean isMiui = "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);

	private static Context ourContext;
	private static int ourScreenWidth;
	private static int ourScreenHeight;

	public static void init(Context context) {
		ourContext = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Configuration config = context.getResources().getConfiguration();
		dpi = dm.densityDpi;
		displayScale = dm.density;
		// dpiIndex becomes the largest scale not above the density, and at least 0. Density 2.625
		// gives 3 (xhdpi), and 0.5 gives 0 (ldpi).
		dpiIndex = 0;
		for (int i = 0; i < DPI_SCALES.length; i++) {
			if (DPI_SCALES[i] <= dm.density) dpiIndex = i;
		}
		ourScreenWidth = dm.widthPixels;
		ourScreenHeight = dm.heightPixels;
		// screenLayout packs more than the size; the mask keeps only the size bits. An undefined
		// size gives 0, which is not large.
		screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		largeScreen = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		portraitOnly = !largeScreen;
		// Compact below 360 dp on the narrower side, e.g. 320; this does not change with
		// orientation.
		compactLayout = config.smallestScreenWidthDp < 360;
	}

	/**
	 * Scale of a dpi index (see dpiIds) against mdpi.
	 */
	public static float getDpiScale(int dpiIndex) {
		// The index must be 0..5, or the array access throws.
		return DPI_SCALES[dpiIndex];
	}

	/**
	 * Screen size in pixels as found at start.
	 */
	public static int getScreenWidth() {
		return ourScreenWidth;
	}

	public static int getScreenHeight() {
		return ourScreenHeight;
	}

	/**
	 * Display size in pixels now (it swaps with the orientation).
	 */
	public static int getDisplayWidth() {
		// Needs init() first; ourContext is null until then.
		return ourContext.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight() {
		return ourContext.getResources().getDisplayMetrics().heightPixels;
	}
}
