package rs.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import rs.lib.event.EventDispatcher;
import rs.lib.thread.ThreadController;
import rs.lib.thread.ThreadControllers;
import rs.lib.time.TimeFormatter;

/**
 * What the library needs from the application: context, assets, the main thread, network state
 * and a signal when the clock or the time zone is changed. The Application creates it once at
 * start (tests may create it with their application); getInstance() returns the last one created.
 */
public class AppHost {
	private static AppHost ourInstance;

	public static AppHost getInstance() {
		return ourInstance;
	}

	public final ThreadController mainThreadController;
	/**
	 * Dispatched on the main thread when the time or the time zone is changed.
	 */
	public final EventDispatcher onTimeChange = new EventDispatcher();
	public final Tracker tracker = new Tracker();
	public final FirebaseAnalytics firebaseAnalytics;
	private final Context myContext;

	private final BroadcastReceiver myTimeChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver registered without a handler is called on the main thread, so listeners
			// run there.
			onTimeChange.dispatch(null);
		}
	};

	public AppHost(Context context) {
		// Prefers the application context, so the receiver below outlives any single activity; a
		// context without one is used as it is.
		myContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mainThreadController = ThreadControllers.getInstance().getMainController();
		LibFlags.init(myContext);
		firebaseAnalytics = FirebaseAnalytics.getInstance(myContext);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		myContext.registerReceiver(myTimeChangeReceiver, filter);
		// Set last, after registration; getInstance() stays null until the first host is built and
		// then returns the newest one.
		ourInstance = this;
	}

	public Context getContext() {
		return myContext;
	}

	public TimeFormatter getTimeFormatter() {
		return new TimeFormatter(myContext);
	}

	public AssetManager getAssets() {
		return myContext.getAssets();
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Either a missing service or no active network counts as not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
