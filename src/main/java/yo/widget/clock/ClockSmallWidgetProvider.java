/*
 * Provider for the small clock widget, passing CLOCK_SMALL to the base.
 */
package yo.widget.clock;

import yo.widget.WidgetManager;
import yo.widget.WidgetProvider;

public class ClockSmallWidgetProvider extends WidgetProvider {
	public ClockSmallWidgetProvider() {
		super(WidgetManager.CLOCK_SMALL);
	}
}
