/*
 * Provider for the CLOCK widget type, passing it to the base.
 */
package yo.widget.clock;

import yo.widget.WidgetManager;
import yo.widget.WidgetProvider;

public class ClockWidgetProvider extends WidgetProvider {
	public ClockWidgetProvider() {
		super(WidgetManager.CLOCK);
	}
}
