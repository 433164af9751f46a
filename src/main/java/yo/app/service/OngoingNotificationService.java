package yo.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import rs.lib.Log2;

import yo.host.model.options.NotificationSettings;
import yo.host.notification.OngoingNotificationController;

/**
 * The foreground service that keeps the ongoing weather notification (id 30, channel "prima")
 * while it runs; its controller puts it in the foreground.
 */
public class OngoingNotificationService extends Service {
	private OngoingNotificationController myController;

	/**
	 * Starts or stops the service as NotificationSettings says; the host calls it at start and on
	 * every options change.
	 */
	public static void applySettings(Context context) {
		Intent intent = new Intent(context, OngoingNotificationService.class);
		if (!NotificationSettings.isEnabled()) {
			// Stopping a service that is not running does nothing.
			context.stopService(intent);
			return;
		}
		try {
			// From API 26 a foreground service is started this way, and it must then call
			// startForeground soon. Its controller does that.
			if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
			else context.startService(intent);
		}
		catch (IllegalStateException e) {
			// API 31+ refuses to start a foreground service while the app is in the background
			Log2.error(e);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		myController = new OngoingNotificationController(this);
		myController.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY: if the system kills the service it is recreated, and onCreate starts the
		// controller again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		myController.stop();
		myController = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound.
		return null;
	}
}
