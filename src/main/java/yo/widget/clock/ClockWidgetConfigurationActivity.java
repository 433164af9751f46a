/*
 * Configuration screen for the CLOCK widget type; it calls setShowControls(true) on creation.
 */
package yo.widget.clock;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetManager;

public class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public ClockWidgetConfigurationActivity() {
		super(WidgetManager.CLOCK);
		setShowControls(true);
	}
}
