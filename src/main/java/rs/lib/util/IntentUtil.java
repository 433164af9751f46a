/*
 * Asks the package manager whether the device can act on an intent or has a package, answering
 * with booleans.
 */
package rs.lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class IntentUtil {

	/** True when some activity can handle the intent. */
	public static boolean canResolve(Context context, Intent intent) {
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	/**
	 * A package that is not installed makes getPackageInfo throw, which gives false here.
	 */
	public static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
