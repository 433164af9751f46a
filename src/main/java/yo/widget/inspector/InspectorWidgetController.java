/*
 * A weather widget on the inspector layout with its configuration screen. Besides the inherited
 * components it adds an update-time component, and its fillViews writes the location name, the sky
 * and the pressure (into R.id.pressure) through the base class's helpers.
 */
package yo.widget.inspector;

import android.content.Context;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.UpdateTimeComponent;
import yo.widget.WeatherWidgetController;
import yo.widget.WidgetOptions;

/**
 * The location's weather in detail: sky, pressure and update time beside icon and temperature.
 */
public class InspectorWidgetController extends WeatherWidgetController {
	public InspectorWidgetController(Context context, WidgetOptions options) {
		super(context, options, R.layout.inspector_widget_layout, InspectorWidgetConfigurationActivity.class);
		components.add(new UpdateTimeComponent(this));
	}

	@Override
	protected void fillViews(RemoteViews views) {
		updateLocationName(views);
		updateSky(views);
		updatePressure(views, R.id.pressure);
	}
}
