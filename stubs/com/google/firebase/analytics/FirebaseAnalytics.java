// Stand-in for Firebase Analytics (com.google.firebase.analytics): nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
	private static final FirebaseAnalytics ourInstance = new FirebaseAnalytics();

	private FirebaseAnalytics() {
	}

	/**
	 * The context is ignored here, while Firebase uses it to create the instance on the first
	 * call.
	 */
	public static FirebaseAnalytics getInstance(Context context) {
		return ourInstance;
	}

	public void logEvent(String name, Bundle params) {
	}

	public void setUserProperty(String name, String value) {
	}
}
