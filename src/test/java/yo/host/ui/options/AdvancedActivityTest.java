/*
 * AdvancedActivity must show its four rows. Tapping the fun row must turn the option off, as read
 * back from the saved file, and Restore purchases must finish the activity with result code 4.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import yo.host.model.options.GeneralPrefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvancedActivityTest extends ScreenTest {

	@Test
	public void funSwitchAndRedeemCode() throws Exception {
		ActivityController<AdvancedActivity> controller = start(AdvancedActivity.class);
		AdvancedActivity activity = controller.get();
		List<String> texts = texts(activity.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("I want to have fun", "Redeem code", "Restore purchases", "Send report")));

		tap(activity, "I want to have fun");
		// The activity is paused before the save, as when leaving the screen, and the value is
		// then checked as loaded back from the file.
		controller.pause();
		saveAndReload();
		assertFalse(GeneralPrefs.isFunEnabled());

		// The activity is resumed so that it can take the next tap after the pause.
		controller.resume();
		tap(activity, "Restore purchases");
		assertEquals(4, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
