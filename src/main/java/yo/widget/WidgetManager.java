package yo.widget;

import android.content.Context;

/**
 * The home-screen widgets' controllers. Written with the host, which only creates it; the widget
 * issue gives it its controllers and updates.
 */
public class WidgetManager {
    public WidgetManager(Context context) {
    }
}
