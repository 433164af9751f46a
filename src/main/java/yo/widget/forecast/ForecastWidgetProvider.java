/*
 * Provider for the FORECAST widget type, passing it to the base.
 */
package yo.widget.forecast;

import yo.widget.WidgetManager;
import yo.widget.WidgetProvider;

public class ForecastWidgetProvider extends WidgetProvider {
	public ForecastWidgetProvider() {
		super(WidgetManager.FORECAST);
	}
}
