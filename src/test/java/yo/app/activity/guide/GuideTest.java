/*
 * Drives MainActivity under Robolectric on a 360x640dp xhdpi screen with native graphics, checking
 * what the guide shows for notification taps, on a preset launch count, and when the organizer is
 * opened. setUp starts a StubServer through AppLauncher. start builds the activity, and tapped
 * sends a further intent to the running activity and returns the latest AlertDialog. tearDown
 * destroys the activity before it stops the server and clears the server URL. Rendered dialogs are
 * drawn into PNG files under target so they can be inspected.
 */
package yo.app.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;


import yo.app.AppLauncher;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.model.options.GeneralPrefs;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.lib.model.server.YoServer;
import yo.stub.server.StubServer;

/**
 * Push-notification taps, the guide at start and the menu's organizer, on the main screen against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GuideTest {
	/**
	 * Extra key read on the intent that starts the landscape organizer and on the organizer's
	 * result; true asks for the discovery mode, and false in a result closes the guide step.
	 */
	private static final String DISCOVERY = "extra_gallery_and_camera_buttons_discovery";
	private StubServer myServer;
	private ActivityController<MainActivity> myController;

	@Before
	public void setUp() throws Exception {
		myServer = AppLauncher.startServer("gn:2643743");
	}

	@After
	public void tearDown() throws Exception {
		// Every test must call start first, because myController is only assigned there.
		myController.pause().stop().destroy();
		// the settings are saved on destroy: the save ends before the next test
		AppLauncher.runFor(500);
		myServer.stop();
		// YoServer.geti() is shared across tests, so its URL is cleared here to keep later tests
		// off this test's stopped server.
		YoServer.geti().setServerUrl(null);
	}

	private MainFragment start(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume. The two seconds of
		// AppLauncher time then let startup work and the first dialogs finish before any
		// assertions run.
		myController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		AppLauncher.runFor(2000);
		return (MainFragment) myController.get().getFragment();
	}

	private static Intent tap(String... extras) {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("origin", "firebase-notification");
		// The varargs are read as key/value pairs, two at a time. For example, tap("id",
		// "easterEggHunt") adds id=easterEggHunt next to the origin extra. An odd count would make
		// extras[i + 1] throw.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		return intent;
	}

	private AlertDialog tapped(String... extras) throws Exception {
		// newIntent delivers the tap to the already running activity. If the tap opens no dialog,
		// the dialog returned here can still be an older one.
		myController.newIntent(tap(extras));
		AppLauncher.runFor(200);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void notificationTapsShowTheirDialogOrStep() throws Exception {
		// The launch intent itself is a tap carrying a versionCode, a title and a landscape. The
		// first dialog is expected to carry that title, and its positive button is expected to
		// start an ACTION_VIEW activity.
		Intent launch = tap("versionCode", "999999", "title", "New in this version", "landscape", "com.yowindow.village");
		// setClass gives the ACTION_MAIN intent a component, so that buildActivity launches
		// MainActivity with these extras.
		MainFragment fragment = start(launch.setClass(Host.getInstance(), MainActivity.class));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New in this version", shadowOf(update).getTitle());
		shot(update.getWindow().getDecorView(), "target/guide-update.png");
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.runFor(100);
		assertEquals(Intent.ACTION_VIEW, shadowOf(myController.get()).getNextStartedActivity().getAction());

		// A tap that names only a landscape, with no title or message, is expected to show the
		// app's own guide_landscape_offer text.
		AlertDialog americana = tapped("landscape", "com.yowindow.americana");
		assertEquals(fragment.getString(yo.app.R.string.guide_landscape_offer), shadowOf(americana).getMessage());
		shot(americana.getWindow().getDecorView(), "target/guide-americana.png");

		// With a title and message, the dialog shows the message. Confirming it loads the named
		// landscape, which is why the test waits 1500 ms before it reads the landscape id from the
		// stage.
		AlertDialog open = tapped("title", "Village", "message", "Spring in the village", "landscape", "com.yowindow.village");
		assertEquals("Spring in the village", shadowOf(open).getMessage());
		open.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.runFor(1500);
		assertEquals("com.yowindow.village", AppLauncher.getApp(myController.get()).getAppView().getStage().getLandscape().info.getId());

		// This id both shows the egg-hunt dialog and makes EggHuntWelcomeStep the guide's current
		// step. The dialog is dismissed so it is not left open for the next tap.
		AlertDialog egg = tapped("id", "easterEggHunt");
		assertEquals(fragment.getString(yo.app.R.string.guide_egg_hunt_title), shadowOf(egg).getTitle());
		assertTrue(fragment.getGuideController().getCurrentStep() instanceof EggHuntWelcomeStep);
		egg.dismiss();

		// The dialog returned here is ignored. This tap is only checked by the organizer start it
		// causes, with discovery set to true.
		tapped("id", "photoLandscape");
		Intent organizer = shadowOf(myController.get()).getNextStartedActivity();
		assertEquals(LandscapeOrganizerActivity.class.getName(), organizer.getComponent().getClassName());
		assertTrue(organizer.getBooleanExtra(DISCOVERY, false));
	}

	@Test
	public void skyEraserGuideInvitesOnThirdLaunchUntilTheButtonsAreUsed() throws Exception {
		// With the stored count at 2, this start counts as the third launch, and the sky-eraser
		// invitation is expected as the first dialog.
		GeneralPrefs.setLaunchCount(2);
		MainFragment fragment = start(new Intent(Host.getInstance(), MainActivity.class));
		AlertDialog invitation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(fragment.getString(yo.app.R.string.guide_sky_eraser_title), shadowOf(invitation).getTitle());
		shot(invitation.getWindow().getDecorView(), "target/guide-sky-eraser.png");
		invitation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.runFor(200);
		Intent organizer = shadowOf(myController.get()).getNextStartedActivity();
		assertTrue(organizer.getBooleanExtra(DISCOVERY, false));

		// Sends the organizer's result with discovery false, using request code 3 as given. The
		// guide is then expected to clear its current step and mark SkyEraserGuide as no longer
		// due.
		fragment.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra(DISCOVERY, false));
		assertNull(fragment.getGuideController().getCurrentStep());
		assertFalse(SkyEraserGuide.isDue());
	}

	@Test
	public void organizerOpensAndRedrawsWhenReady() throws Exception {
		MainFragment fragment = start(new Intent(Host.getInstance(), MainActivity.class));
		final boolean[] drawn = {false};
		// The runnable only records that glQueue ran. No looper time passes before the check, so
		// openOrganizer must drain the queue synchronously before it starts
		// LocationOrganizerActivity.
		fragment.getHostController().getAppView().getRenderer().glQueue.add(new Runnable() {
			@Override
			public void run() {
				drawn[0] = true;
			}
		});
		fragment.openOrganizer();
		assertTrue(drawn[0]);
		assertEquals(LocationOrganizerActivity.class.getName(), shadowOf(myController.get()).getNextStartedActivity().getComponent().getClassName());
	}

	private static void shot(View view, String path) throws Exception {
		// The bitmap takes the view's laid-out size. Bitmap.createBitmap throws for a zero width
		// or height, so the dialog must already be shown and measured.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
