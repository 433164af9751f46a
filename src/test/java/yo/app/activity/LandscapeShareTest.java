/*
 * Drives the main menu's share entry and checks the intent MainActivity sends, or that nothing is
 * sent. Before each test, FileProvider's static root cache is cleared by reflection and metric
 * units are selected, so URIs and temperature text match what the tests expect; then the server is
 * started and MainActivity is run for 2000 ms. share() opens the more menu, clicks its second item
 * and lets the app run, and sentIntent() expects a chooser wrapping an ACTION_SEND intent. Tests
 * that need a file written grant storage permission first. The others feed permission results
 * straight into MainFragment.
 */
package yo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.controls.Button;
import rs.lib.units.UnitManager;

import yo.app.AppLauncher;
import yo.lib.AppDirs;
import yo.lib.model.server.YoServer;
import yo.stub.server.StubServer;

/**
 * The main menu's share, London at home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LandscapeShareTest {
	private StubServer myServer;
	private ActivityController<MainActivity> myController;

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps its roots in a static cache; each test has its own files folders
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// Selected before the activity starts so the shared text reads in °C.
		UnitManager.getInstance().select("metric");
		myServer = AppLauncher.startServer("gn:2643743");
		myController = Robolectric.buildActivity(MainActivity.class).setup();
		AppLauncher.runFor(2000);
	}

	@After
	public void tearDown() throws Exception {
		myController.pause().stop().destroy();
		// the settings are saved on destroy: the save ends before the next test
		AppLauncher.runFor(500);
		myServer.stop();
		YoServer.geti().setServerUrl(null);
	}

	private void share() throws Exception {
		// The more button on the HUD's button bar opens the menu whose item 1 is share.
		Button moreButton = AppLauncher.getApp(myController.get()).getAppView().hud.getButtonBarController().getBar().moreButton;
		AppLauncher.tap(moreButton, moreButton.getWidth(), moreButton.getHeight());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Gives the screenshot write or the permission request 500 ms to finish before callers
		// look at started activities or dialogs.
		AppLauncher.runFor(500);
	}

	private Intent sentIntent() {
		// getNextStartedActivity removes the intent it returns, so each call sees the next started
		// activity or null.
		Intent chooser = shadowOf(myController.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	/**
	 * A built-in landscape: a JPEG of the screen with the location, temperature and sky as text.
	 */
	@Test
	public void sharesScreenshotWithWeatherText() throws Exception {
		// Granted before share, otherwise share asks for the permission instead of writing the
		// screenshot.
		shadowOf(myController.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		share();
		Intent send = sentIntent();
		assertEquals("image/jpeg", send.getType());
		// The text itself is the failure message, so a mismatch prints what was actually sent.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("London\n8°C, Light rain, #YoWindow Weather "));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The JPEG is offered through the app's FileProvider authority, not as a file URI.
		assertEquals("yo.app.fileprovider", uri.getAuthority());
		File jpeg = new File(Environment.getExternalStorageDirectory(), AppDirs.root + "/yowindow_screenshot.jpg");
		try (FileInputStream in = new FileInputStream(jpeg)) {
			// 0xFF followed by 0xD8 is the JPEG start-of-image marker, so the written file is a
			// JPEG and not just a file with that name.
			assertEquals(0xff, in.read());
			assertEquals(0xd8, in.read());
		}
	}

	/**
	 * A photo landscape picked in the organizer is put on the stage; share then offers its file.
	 */
	@Test
	public void photoLandscapeSharesItsFile() throws Exception {
		File file = new File(myController.get().getFilesDir(), AppDirs.localLandscapes + "/mine.yla");
		writeLandscape(file);
		MainFragment fragment = (MainFragment) myController.get().getFragment();
		// Feeds the fragment a request-code-3 result carrying the file's absolute path as
		// selectedLandscapeId, the result the test's description gives for picking a landscape in
		// the organizer.
		fragment.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", file.getAbsolutePath()));
		// Lets the landscape load from the file before sharing.
		AppLauncher.runFor(2000);

		shadowOf(myController.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		share();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// With a photo landscape on the stage, share first asks what to share; item 0 offers the
		// landscape file itself.
		assertEquals("Landscape", shadowOf(choice).getItems()[0]);
		assertEquals("Full Screen", shadowOf(choice).getItems()[1]);
		shadowOf(choice).clickOnItem(0);
		Intent send = sentIntent();
		assertEquals("application/yowindow", send.getType());
		// The URI path is the provider's root name for the files folder followed by the file's
		// path inside it.
		assertEquals(Uri.parse("content://yo.app.fileprovider/files/landscapes/mine.yla"), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void screenshotThatCannotBeWrittenIsNotShared() throws Exception {
		shadowOf(myController.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// a folder in the screenshot file's place
		new File(Environment.getExternalStorageDirectory(), AppDirs.root + "/yowindow_screenshot.jpg").mkdirs();
		share();
		// Null means share gave up without starting a chooser.
		assertNull(shadowOf(myController.get()).getNextStartedActivity());
	}

	/**
	 * The request came from the fragment before the activity was recreated.
	 */
	@Test
	public void storageResultWithoutRequestIsDropped() throws Exception {
		MainFragment fragment = (MainFragment) myController.get().getFragment();
		// Request code 2, the code the storage request uses in the rationale test; this fragment
		// made no request, so the grant starts nothing.
		fragment.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertNull(shadowOf(myController.get()).getNextStartedActivity());
	}

	@Test
	public void refusedStoragePermissionShowsRationaleWithRetry() throws Exception {
		// No storage permission is granted here, so share requests it.
		share();
		MainFragment fragment = (MainFragment) myController.get().getFragment();
		// The denial is delivered with the same request code 2.
		fragment.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("YoWindow requires a permission to store an image file before sharing it.", shadowOf(dialog).getMessage().toString());
		// The positive button offers to ask for the permission again.
		assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	/**
	 * Writes a minimal zipped photo landscape: a landscape.ywlj JSON descriptor of type picture, a
	 * 40x30 JPEG photo filled with one colour, and a PNG mask made from the same bitmap erased to
	 * 0.
	 */
	private static void writeLandscape(File file) throws Exception {
		// The landscapes folder does not exist in a fresh files folder, and FileOutputStream would
		// fail without it.
		file.getParentFile().mkdirs();
		// Try-with-resources closes the zip, which writes its central directory; without that the
		// file is not a readable zip.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("landscape.ywlj"));
			zip.write("{\"type\":\"picture\",\"name\":\"mine\"}".getBytes("UTF-8"));
			Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			photo.eraseColor(0xff2e8b2e);
			zip.putNextEntry(new ZipEntry("photo.jpg"));
			// compress writes into whichever entry was opened last, so each image lands in its own
			// entry.
			photo.compress(Bitmap.CompressFormat.JPEG, 90, zip);
			photo.eraseColor(0);
			zip.putNextEntry(new ZipEntry("mask.png"));
			photo.compress(Bitmap.CompressFormat.PNG, 100, zip);
		}
	}
}
