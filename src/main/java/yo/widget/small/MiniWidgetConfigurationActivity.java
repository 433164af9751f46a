/*
 * Makes the configuration activity for MINI widgets and turns on showing controls there.
 */
package yo.widget.small;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetManager;

public class MiniWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public MiniWidgetConfigurationActivity() {
		super(WidgetManager.MINI);
		setShowControls(true);
	}
}
