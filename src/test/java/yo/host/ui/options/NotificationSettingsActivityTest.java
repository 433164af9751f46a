/*
 * On the notification settings screen, the test switches the lock-screen option, picks the theme
 * at list position 2, and then switches notifications. All three changes must read back from the
 * saved file.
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import yo.host.model.options.NotificationSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationSettingsActivityTest extends ScreenTest {

	@Test
	public void switchesAndTheme() throws Exception {
		ActivityController<NotificationSettingsActivity> controller = start(NotificationSettingsActivity.class);
		NotificationSettingsActivity activity = controller.get();
		List<String> texts = texts(activity.getWindow().getDecorView());
		// free version: no forecast; API 26+: no temperature in the status bar
		assertTrue(texts.toString(), texts.containsAll(List.of("Show Notifications", "Show on Lock Screen", "Theme", "Default")));
		assertFalse(texts.contains("Weather forecast"));

		tap(activity, "Show on Lock Screen");
		tap(activity, "Theme");
		// Item 2 of the theme dialog is the one that must load back as "night".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		tap(activity, "Show Notifications");
		controller.pause();
		saveAndReload();
		// Both switches read back false, so each tap turned its option off.
		assertFalse(NotificationSettings.isEnabled());
		assertFalse(NotificationSettings.isEnabledOnLockScreen());
		assertEquals("night", NotificationSettings.getTheme());
	}
}
