/*
 * Configuration screen for the small clock widget, built with the CLOCK_SMALL type.
 */
package yo.widget.clock;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetManager;

public class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public ClockSmallWidgetConfigurationActivity() {
		super(WidgetManager.CLOCK_SMALL);
	}
}
