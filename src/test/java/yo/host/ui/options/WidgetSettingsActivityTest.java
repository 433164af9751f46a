/*
 * Changes the widget style and background transparency on the widget settings screen and saves a
 * screenshot. It then checks the host model's widget settings after saving and reloading.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;

import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import yo.app.R;
import yo.host.Host;
import yo.widget.WidgetSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetSettingsActivityTest extends ScreenTest {

	@Test
	public void styleAndTransparencySaved() throws Exception {
		ActivityController<WidgetSettingsActivity> controller = start(WidgetSettingsActivity.class);
		WidgetSettingsActivity activity = controller.get();
		shot(activity, "widget_settings");
		// The assertion covers the exact texts and their order, so adding or moving a section
		// breaks it.
		assertEquals(java.util.Arrays.asList("Weather icons", "Shape", "Color", "Background", "Widgets"),
				texts(activity.getWindow().getDecorView()));
		((RadioButton) activity.findViewById(R.id.rb_shape)).performClick();
		((SeekBar) activity.findViewById(R.id.background_alpha_seekBar)).setProgress(30);
		// The activity is paused and stopped before saving, as when a user leaves the screen.
		controller.pause().stop();
		saveAndReload();
		WidgetSettings settings = Host.getInstance().getHostModel().getWidgetSettings();
		assertEquals("shape", settings.getColorStyle());
		// A seek bar progress of 30 must come back as a background alpha of 0.3, within 0.001.
		assertEquals(0.3f, settings.getBackgroundAlpha(), 0.001f);
	}
}
