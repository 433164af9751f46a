/*
 * Opens the wallpaper and daydream settings screens. It checks that a landscape choice survives
 * saving and reloading, and which result code the daydream screen returns.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import yo.daydream.DreamSettingsActivityForApp;
import yo.wallpaper.WallpaperSettingsActivityForApp;
import yo.wallpaper.model.options.WallpaperOptions;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperAndDreamSettingsTest extends ScreenTest {

	@Test
	public void wallpaperLandscapeChosen() throws Exception {
		ActivityController<WallpaperSettingsActivityForApp> controller = start(WallpaperSettingsActivityForApp.class);
		WallpaperSettingsActivityForApp activity = controller.get();
		assertTrue(texts(activity.getWindow().getDecorView()).containsAll(List.of("Landscape", "Same as the location")));
		tap(activity, "Landscape");
		// The test expects item 4 of the landscape dialog to be the valley landscape, which
		// WallpaperOptions reports after the reload.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// The activity is paused before saving and reloading, as happens when a user leaves the
		// screen.
		controller.pause();
		saveAndReload();
		assertEquals("com.yowindow.valley", WallpaperOptions.getLandscapeId());
	}

	@Test
	public void dreamSettingsReturnResult6() {
		DreamSettingsActivityForApp activity = start(DreamSettingsActivityForApp.class).get();
		tap(activity, "Daydream settings");
		// Tapping the daydream settings row must end the screen with result code 6.
		assertEquals(6, shadowOf(activity).getResultCode());
	}
}
