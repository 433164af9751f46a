package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widgets' controllers. Written with the host, which only creates it; the widget
 * issue gives it its controllers and updates.
 */
public class WidgetManager {
    private final Context myContext;

    public WidgetManager(Context context) {
        myContext = context;
    }

    /**
     * Asks each of the app's widget providers to redraw all its widgets, e.g. after the widget
     * settings changed.
     */
    public void refresh() {
        AppWidgetManager manager = AppWidgetManager.getInstance(myContext);
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            if (!myContext.getPackageName().equals(info.provider.getPackageName())) continue;
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(info.provider));
            myContext.sendBroadcast(intent);
        }
    }
}
