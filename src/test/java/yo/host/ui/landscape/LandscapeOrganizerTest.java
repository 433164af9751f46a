/*
 * Robolectric tests drive LandscapeOrganizerActivity against a local StubServer, whose URL
 * YoServer uses for the length of each test. Setup loads server location info for one id, makes
 * that id home and selected, and applies the change, so the photo landscape cards have a location
 * to draw from. Each test opens the activity through open(), which waits until the first card
 * shows a bitmap. The test then taps a source and reads the finished activity's result through
 * result(). waitFor advances the paused main looper alongside real time, so asynchronous loads and
 * Picasso deliveries can land.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import yo.app.R;
import yo.host.Host;
import yo.lib.AppDirs;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.system.gallery.LandscapeGallery;
import yo.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LandscapeOrganizerTest {
	/**
	 * A local HTTP server is created for each test; setUp installs its URL in YoServer and
	 * tearDown sets that URL back to null.
	 */
	private StubServer myServer;

	@Before
	public void setUp() throws Exception {
		myServer = new StubServer();
		myServer.start();
		// This must come before the load task below, so that the location request goes to the
		// local server.
		YoServer.geti().setServerUrl(myServer.getUrl());
		// Prague: the stand-in server has a photo landscape for it
		ServerLocationInfoRequest request = new ServerLocationInfoRequest("gn:3067696");
		request.setForceUpdate(true);
		final ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(request);
		task.start();
		// The task does not finish within start(), so polling here makes sure the location info is
		// loaded before the manager points home at this id.
		waitFor(() -> task.isFinished());
		LocationManager manager = Host.getInstance().getHostModel().getLocationManager();
		manager.setHomeId("gn:3067696");
		manager.setSelectedId(Location.ID_HOME);
		// Selecting Location.ID_HOME rather than the raw id makes home the selected location;
		// apply() commits both changes and starts the settings save that tearDown waits out.
		manager.apply();
	}

	@After
	public void tearDown() throws Exception {
		// the settings save started by apply() finishes before the next test
		for (int i = 0; i < 10; i++) {
			// Ten rounds of idling with a 20 ms sleep give background work about 200 ms to post
			// its completion back to the main looper before the server stops.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		myServer.stop();
		// Clearing the URL keeps later tests from sending requests to a stopped server.
		YoServer.geti().setServerUrl(null);
	}

	/**
	 * Each call builds a new activity from the favorite landscape ids and a fixed preselected id.
	 * It blocks until the first photo card's picture is a BitmapDrawable, that is, until its
	 * server thumbnail has been decoded and set. Tests that pick from several sources therefore
	 * reopen the activity after each pick.
	 */
	private static LandscapeOrganizerActivity open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class);
		intent.putStringArrayListExtra("ids", Host.getInstance().getHostModel().getFavoriteLandscapes().getIds());
		intent.putExtra("selectedLandscapeId", "com.yowindow.town");
		// setup() runs create, start, resume and visible, so the views are laid out and can be
		// found by id.
		final LandscapeOrganizerActivity activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
		final RecyclerView cards = (RecyclerView) activity.findViewById(R.id.photo_landscapes);
		waitFor(() -> cards.getChildCount() > 0 && ((ImageView) cards.getChildAt(0).findViewById(R.id.picture)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		return activity;
	}

	/**
	 * Built-in landscapes in the grid (asset thumbnails), the location's server photo landscapes
	 * (thumbnails from the server) and the device's landscape files: each pick returns its id; a
	 * camera photo goes on to the sky eraser.
	 */
	@Test
	public void picksBuiltInServerAndDeviceLandscapes() throws Exception {
		LandscapeOrganizerActivity activity = open();
		GridView grid = (GridView) activity.findViewById(R.id.grid);
		// The grid holds 8 built-in landscapes, and an item's toString() gives the display name
		// shown for it.
		assertEquals(8, grid.getAdapter().getCount());
		assertEquals("Village", grid.getAdapter().getItem(0).toString());
		// the selected one (Town) is marked
		assertTrue(grid.getChildAt(1).findViewById(R.id.selector).isActivated());
		// open() already waited for the bitmap, and by now exactly one request for that thumbnail
		// has reached the server.
		assertEquals(1, myServer.countRequests("/l/lake/thumb.jpg"));
		// past Picasso's fade-in
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The window is saved as target/landscape_organizer.png for viewing only; nothing compares
		// the image.
		shot(activity);

		// a camera photo (into a FileProvider file) goes on to the sky eraser
		ResolveInfo camera = new ResolveInfo();
		// Registering a resolver for ACTION_IMAGE_CAPTURE makes the package manager report a
		// camera app, so the camera button goes on to start a capture.
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Camera";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		activity.findViewById(R.id.camera).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The capture Intent carries the output Uri in EXTRA_OUTPUT, and its authority names the
		// app's FileProvider.
		Uri photo = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("yo.app.fileprovider", photo.getAuthority());
		// An OK result with an empty Intent is enough here, because the photo's location is
		// already known from EXTRA_OUTPUT; the activity then starts the sky eraser with that same
		// Uri as its data.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SkyEraserActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(photo, started.intent.getData());

		// performItemClick(view, position, id) picks grid item 4, and the activity finishes with
		// that landscape's id.
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		assertEquals("com.yowindow.seaside", result(activity));

		activity = open();
		RecyclerView cards = (RecyclerView) activity.findViewById(R.id.photo_landscapes);
		cards.getChildAt(0).performClick();
		// A server photo landscape's id is built from the server URL, so the expected value is
		// derived from myServer.getUrl().
		assertEquals(myServer.getUrl() + "/l/lake", result(activity));

		activity = open();
		// The file is never created: only its path matters, since the gallery's file Uri comes
		// back as an absolute path.
		File file = new File(Environment.getExternalStorageDirectory(), AppDirs.landscapes + "/mine.yla");
		// Read access is granted before the tap; with it in place, the next activity started is
		// LandscapeGallery.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.findViewById(R.id.landscape_gallery).performClick();
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LandscapeGallery.class.getName(), started.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(file.getAbsolutePath(), result(activity));
	}

	/**
	 * Without storage permission, the device gallery button requests it. A refusal shows a
	 * rationale dialog, and Retry opens the system picker once the permission has been granted.
	 */
	@Test
	public void refusedPermissionShowsRationaleWithRetry() throws Exception {
		LandscapeOrganizerActivity activity = open();
		activity.findViewById(R.id.device_gallery).performClick();
		// Robolectric records requestPermissions as an activity started for a result, with this
		// action, so the request is read from that queue.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// The grant result -1 equals PackageManager.PERMISSION_DENIED; the activity reacts to
		// request code 2 by showing the dialog checked below.
		activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("A permission required to open files", shadowOf(dialog).getMessage().toString());
		assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// The permission is granted before Retry, so the repeated check passes and the picker
		// opens instead of a second request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// ACTION_PICK is the Intent that opens the device's picker.
		assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	/**
	 * Binding the same card twice while its thumbnail is not cached must still end with
	 * onLoadFinished, so an interrupted load does not leave the card stuck loading.
	 */
	@Test
	public void cardRebindBeforeItsThumbnailArrivesStillEndsLoading() throws Exception {
		LandscapeOrganizerActivity activity = open();
		// A one-element array lets the anonymous listener set a flag that the waitFor lambda
		// reads, since captured locals must be effectively final.
		final boolean[] loaded = {false};
		((PhotoLandscapeCardController) ReflectionHelpers.getField(activity, "picker")).setLoadStateListener(new PhotoLandscapeCardController.LoadStateListener() {
			// Start events are ignored, because only the finish matters to this test.
			public void onLoadStarted() {
			}

			public void onLoadFinished() {
				loaded[0] = true;
			}
		});
		// Dropping the thumbnail from Picasso's memory cache forces the binds below to fetch it
		// again instead of setting it at once.
		Picasso.with(activity).invalidate(myServer.getUrl() + "/l/lake/thumb.jpg");
		RecyclerView cards = (RecyclerView) activity.findViewById(R.id.photo_landscapes);
		RecyclerView.ViewHolder card = cards.getChildViewHolder(cards.getChildAt(0));
		// The second bind targets the same ImageView before the first fetch completes, and Picasso
		// cancels the earlier request for that target.
		cards.getAdapter().onBindViewHolder(card, 0);
		cards.getAdapter().onBindViewHolder(card, 0);
		// The assertion fails after 5 s if onLoadFinished is never called.
		waitFor(() -> loaded[0]);
	}

	/**
	 * The helper checks that the activity finished with RESULT_OK and returns the picked id, or
	 * null if the extra is absent.
	 */
	private static String result(Activity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getStringExtra("selectedLandscapeId");
	}

	/**
	 * The decor view is drawn at its laid-out size; FileOutputStream does not create the target
	 * directory, so that directory must already exist.
	 */
	private static void shot(Activity activity) throws Exception {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/landscape_organizer.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Picasso delivers its results in batches after a delay, so the clock moves with real time.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is on the wall clock. Each round sleeps 10 ms and then moves the looper
		// clock 10 ms, so both posted delays and work finishing on other threads make progress.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
