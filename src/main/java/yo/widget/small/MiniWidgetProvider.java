/*
 * Widget provider for the MINI kind, set through its superclass.
 */
package yo.widget.small;

import yo.widget.WidgetManager;
import yo.widget.WidgetProvider;

public class MiniWidgetProvider extends WidgetProvider {
	public MiniWidgetProvider() {
		super(WidgetManager.MINI);
	}
}
