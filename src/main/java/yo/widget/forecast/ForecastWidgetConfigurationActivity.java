/*
 * Configuration screen for the FORECAST widget type; it calls setShowControls(true) on creation.
 */
package yo.widget.forecast;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetManager;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public ForecastWidgetConfigurationActivity() {
		super(WidgetManager.FORECAST);
		setShowControls(true);
	}
}
