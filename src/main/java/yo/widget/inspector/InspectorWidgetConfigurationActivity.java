/*
 * Configuration screen for the INSPECTOR widget type; it calls setShowControls(true) on creation.
 */
package yo.widget.inspector;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetManager;

public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public InspectorWidgetConfigurationActivity() {
		super(WidgetManager.INSPECTOR);
		setShowControls(true);
	}
}
