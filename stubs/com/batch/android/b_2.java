// Stand-in for the Batch SDK's Batch class under the obfuscated name MainFragment calls: activity
// lifecycle calls (a = start, b = stop, c = destroy, a(activity, intent) = new intent) and the Unlock
// listeners (a.a). Nothing is sent anywhere.
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

public final class b_2 {

	public static void a(Activity activity) {
	}

	public static void b(Activity activity) {
	}

	public static void c(Activity activity) {
	}

	public static void a(Activity activity, Intent intent) {
	}

	public static final class a {
		public static void a(e listener) {
			Batch.Unlock.offerListener = listener;
		}

		public static void a(f listener) {
			Batch.Unlock.urlCodeListener = listener;
		}
	}
}
