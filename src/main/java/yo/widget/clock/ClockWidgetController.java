/*
 * A weather widget with a clock: the constructor picks the small or big layout and the matching
 * configuration screen, then adds clock and date components to the inherited component list. In
 * fillViews only the big variant writes the location name; the small one writes nothing of its
 * own.
 */
package yo.widget.clock;

import android.content.Context;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.ClockComponent;
import yo.widget.DateComponent;
import yo.widget.WeatherWidgetController;
import yo.widget.WidgetOptions;

/**
 * The clock (time, AM/PM, date) beside the weather; the big one adds the location name and
 * controls.
 */
public class ClockWidgetController extends WeatherWidgetController {
	private final boolean small;

	public ClockWidgetController(Context context, WidgetOptions options, boolean small) {
		super(context, options, small ? R.layout.clock_small_widget_layout : R.layout.clock_widget_layout,
				small ? ClockSmallWidgetConfigurationActivity.class : ClockWidgetConfigurationActivity.class);
		this.small = small;
		components.add(new ClockComponent(this));
		components.add(new DateComponent(this));
	}

	@Override
	protected void fillViews(RemoteViews views) {
		if (!small) updateLocationName(views);
	}
}
