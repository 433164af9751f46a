/*
 * Provider for the INSPECTOR widget type, passing it to the base.
 */
package yo.widget.inspector;

import yo.widget.WidgetManager;
import yo.widget.WidgetProvider;

public class InspectorWidgetProvider extends WidgetProvider {
	public InspectorWidgetProvider() {
		super(WidgetManager.INSPECTOR);
	}
}
