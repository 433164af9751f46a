// Stand-in for Play services' GoogleApiClient: Play services are missing on this device, so connect()
// reports ConnectionResult.SERVICE_MISSING to the failure listeners (on the main thread, later) and
// the client never connects.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final List<OnConnectionFailedListener> myFailedListeners;

	private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
		myFailedListeners = failedListeners;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (OnConnectionFailedListener listener : myFailedListeners) {
					listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
				}
			}
		});
	}

	public void disconnect() {
	}

	public static final class Builder {
		private final List<OnConnectionFailedListener> myFailedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		/**
		 * The API is ignored here; a Play services client can use only the APIs added.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			myFailedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(myFailedListeners);
		}
	}
}
