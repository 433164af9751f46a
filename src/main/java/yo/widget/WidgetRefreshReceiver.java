package yo.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yo.host.Host;

/**
 * A widget's refresh button (yo.widget.ACTION_REFRESH): reloads its weather, the spinner showing
 * meanwhile.
 */
public class WidgetRefreshReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Host.getInstance().startupError != null) return;
		// A missing extra gives -1. When no controller has that id, nothing happens.
		WidgetController controller = Host.getInstance().getWidgetManager().getController(intent.getIntExtra("extra_widget_id", -1));
		if (controller != null) controller.refresh();
	}
}
