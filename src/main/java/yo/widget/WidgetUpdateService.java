/*
 * Started service that, on each start command, asks the host's widget manager to update every
 * widget unless the host recorded a startup error. START_STICKY asks the system to restart it
 * after it is killed.
 */
package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import rs.lib.Log2;

import yo.host.Host;

public class WidgetUpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log2.log("WidgetUpdateService.onStartCommand(), startId=" + startId);
		if (Host.getInstance().startupError != null) {
			Log2.log("WidgetUpdateService.onStartCommand() skipped because of launchException");
		}
		else {
			Host.getInstance().getWidgetManager().updateAll();
		}
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log2.log("WidgetUpdateService.onDestroy()");
	}
}
