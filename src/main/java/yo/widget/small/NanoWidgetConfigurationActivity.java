/*
 * Configuration activity for NANO widgets; it only passes the kind upward.
 */
package yo.widget.small;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetManager;

public class NanoWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public NanoWidgetConfigurationActivity() {
		super(WidgetManager.NANO);
	}
}
