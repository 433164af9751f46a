/*
 * Widget provider for the NANO kind, set through its superclass.
 */
package yo.widget.small;

import yo.widget.WidgetManager;
import yo.widget.WidgetProvider;

public class NanoWidgetProvider extends WidgetProvider {
	public NanoWidgetProvider() {
		super(WidgetManager.NANO);
	}
}
