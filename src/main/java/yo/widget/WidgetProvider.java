/*
 * Base of each widget kind's provider, holding the WidgetManager type it was given. The system's
 * update broadcast with its list of ids reaches onUpdate, which gets or creates each widget's
 * controller through requestController (so a widget's first update also saves its new options) and
 * asks it to redraw. An update broadcast naming one widget id skips onUpdate and goes to that
 * widget's running controller only, if it has one. Size changes reach the controller as restored
 * state, and deletion drops the controller and its saved options.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import yo.host.Host;

/**
 * One widget kind on the home screen: the launcher's updates start (or redraw) a controller per
 * widget; the widgets' own update broadcasts (a tap, a forecast day) go to that widget's
 * controller.
 */
public abstract class WidgetProvider extends AppWidgetProvider {
	private final int type;

	protected WidgetProvider(int type) {
		this.type = type;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// While the host has a startup error, every broadcast is dropped, the system's own updates
		// included.
		if (Host.getInstance().startupError != null) return;
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			WidgetController controller = Host.getInstance().getWidgetManager().getController(widgetId);
			if (controller != null) controller.handleIntent(intent);
			return;
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		WidgetManager widgetManager = Host.getInstance().getWidgetManager();
		for (int widgetId : appWidgetIds) {
			widgetManager.requestController(type, widgetId).requestUpdate();
		}
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {
		WidgetController controller = Host.getInstance().getWidgetManager().getController(widgetId);
		if (controller != null) controller.onRestoreState(newOptions);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			Host.getInstance().getWidgetManager().removeWidget(widgetId);
		}
	}
}
