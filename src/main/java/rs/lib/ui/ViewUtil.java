package rs.lib.ui;

import android.app.Activity;
import android.view.View;

import rs.lib.locale.Strings;

public class ViewUtil {

	/** Lays the screen's root view out in the direction of the app's language. */
	public static void setupRootView(Activity activity, View root) {
		// Views under the root that inherit their direction follow it.
		root.setLayoutDirection(Strings.isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
	}
}
