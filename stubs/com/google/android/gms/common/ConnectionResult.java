// Stand-in for Play services' ConnectionResult (com.google.android.gms.common).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SERVICE_MISSING = 1;

	private final int myErrorCode;

	public ConnectionResult(int errorCode) {
		myErrorCode = errorCode;
	}

	public int getErrorCode() {
		return myErrorCode;
	}

	/** The stand-in offers no way to resolve an error. */
	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("No resolution for error " + myErrorCode);
	}
}
