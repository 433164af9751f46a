/*
 * Drives both small widget kinds from one class. One flag picks the layout, the configuration
 * activity, whether the update-time component is added, and whether the location name is filled.
 */
package yo.widget.small;

import android.content.Context;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.UpdateTimeComponent;
import yo.widget.WeatherWidgetController;
import yo.widget.WidgetOptions;

/**
 * Nano: weather icon and temperature. Mini adds the location name, the update time and controls.
 */
public class SmallWidgetController extends WeatherWidgetController {
	private final boolean mini;

	public SmallWidgetController(Context context, WidgetOptions options, boolean mini) {
		super(context, options, mini ? R.layout.mini_widget_layout : R.layout.nano_widget_layout,
				mini ? MiniWidgetConfigurationActivity.class : NanoWidgetConfigurationActivity.class);
		this.mini = mini;
		// Only the mini layout shows the update time, so only it gets this component.
		if (mini) components.add(new UpdateTimeComponent(this));
	}

	@Override
	protected void fillViews(RemoteViews views) {
		if (mini) updateLocationName(views);
	}
}
