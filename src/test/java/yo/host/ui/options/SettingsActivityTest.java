/*
 * SettingsActivity must list its main rows without Debug. Turning off parallax and setting the
 * volume must survive a save and reload, and enabling debug must add the Debug row on resume. The
 * result codes from Get Full Version and from Advanced must be passed back to the caller.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import yo.host.model.options.DebugOptions;
import yo.host.model.options.GeneralPrefs;
import yo.host.model.options.SoundPrefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp-xhdpi")
public class SettingsActivityTest extends ScreenTest {

	@Test
	public void itemsSwitchesAndResults() throws Exception {
		ActivityController<SettingsActivity> controller = start(SettingsActivity.class);
		SettingsActivity activity = controller.get();
		shot(activity, "settings");
		List<String> texts = texts(activity.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Get Full Version", "Units", "°F, mph, inHg", "Notification", "Alarm Clock",
				"Sound", "Parallax effect", "Full Screen", "Android Wallpaper", "Daydream", "Widgets", "Advanced", "About")));
		assertFalse(texts.contains("Debug"));

		tap(activity, "Parallax effect");
		// android.R.id.progress finds the first SeekBar with that id, which is the volume control
		// here.
		SeekBar volume = (SeekBar) activity.findViewById(android.R.id.progress);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(volume).getOnSeekBarChangeListener();
		// The listener is called directly, as a drag would be: progress 30 is stored as volume
		// 0.3, checked after the reload.
		listener.onProgressChanged(volume, 30, true);
		listener.onStopTrackingTouch(volume);
		controller.pause();
		saveAndReload();
		assertFalse(GeneralPrefs.isParallaxEnabled());
		assertEquals(0.3f, SoundPrefs.getVolume(), 0.001f);
		// debug mode switched on (on the about page) shows the debug item on return
		DebugOptions.setEnabled(true);
		// Resuming is what brings the Debug row into the list after the option changes.
		controller.resume();
		assertTrue(texts(activity.getWindow().getDecorView()).contains("Debug"));

		// Advanced's redeem code result passes through to the caller
		ShadowActivity shadow = shadowOf(activity);
		tap(activity, "Advanced");
		ShadowActivity.IntentForResult advanced = shadow.getNextStartedActivityForResult();
		assertEquals(AdvancedActivity.class.getName(), advanced.intent.getComponent().getClassName());
		// Advanced returning code 3 makes Settings finish with the same code.
		shadow.receiveResult(advanced.intent, 3, null);
		assertTrue(activity.isFinishing());
		assertEquals(3, shadow.getResultCode());
	}

	@Test
	public void getFullVersionReturnsItsCode() {
		SettingsActivity activity = start(SettingsActivity.class).get();
		tap(activity, "Get Full Version");
		// Get Full Version finishes the screen with result code 1.
		assertEquals(1, shadowOf(activity).getResultCode());
	}
}
