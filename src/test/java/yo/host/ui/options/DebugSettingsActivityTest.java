/*
 * DebugSettingsActivity shows exactly three rows, in order, and switching on the first two must
 * survive saving Options to file and loading it back.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import yo.host.model.options.DebugOptions;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugSettingsActivityTest extends ScreenTest {

	@Test
	public void switchesSetDebugOptions() throws Exception {
		ActivityController<DebugSettingsActivity> controller = start(DebugSettingsActivity.class);
		DebugSettingsActivity activity = controller.get();
		// Comparing the whole list makes the test fail if any other visible text appears.
		assertEquals(Arrays.asList("FPS counter", "Debug panel", "Debug"), texts(activity.getWindow().getDecorView()));
		tap(activity, "FPS counter");
		tap(activity, "Debug panel");
		controller.pause();
		saveAndReload();
		assertTrue(DebugOptions.isFpsCounterShown());
		assertTrue(DebugOptions.isPanelVisible());
	}
}
