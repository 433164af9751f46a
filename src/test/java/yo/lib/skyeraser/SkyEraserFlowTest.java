/*
 * Drives the sky eraser screens under Robolectric. A drawn photo is cropped, erased by colour,
 * given a horizon and saved into a .yla archive, which the stage then loads and the editor reopens
 * and saves again. Further tests cover an oversized photo, saving a landscape whose local file
 * does not exist yet, pivot and size after a quarter turn, and stopping while the tutorial video
 * loads. The helpers write JPEGs to the cache directory, open the activity until its CropFragment
 * shows and poll with waitFor, which idles the main looper between checks.
 */
package yo.lib.skyeraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import yo.app.AppLauncher;
import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.EraserState;
import yo.lib.skyeraser.core.SaveLandscapeTask;
import yo.lib.skyeraser.ui.erase.CropFragment;
import yo.lib.skyeraser.ui.erase.PhotoEraserFragment;
import yo.lib.stage.YoRenderer;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.PhotoLand;
import yo.lib.stage.model.YoStageModel;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyEraserFlowTest {
	private static final int WIDTH = 120;
	private static final int HEIGHT = 160;
	/**
	 * Rows above this y are sky in the drawn photo; the mask and horizon checks are measured
	 * against it.
	 */
	private static final int SKY_EDGE = 70;

	@Before
	public void setUp() {
		AppLauncher.copyBitmapOnMainThread();
	}

	/**
	 * A drawn photo (blue sky over a green field) goes through crop, erase choice, colour erase and
	 * horizon; the saved .yla holds the three entries, the mask marks the sky, the horizon lies at
	 * the sky's edge and the returned Uri loads on the stage; editing the .yla again reopens and saves
	 * it.
	 */
	@Test
	public void makesAndEditsPhotoLandscape() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "field.jpg");
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xff2e8b2e);
		Paint paint = new Paint();
		paint.setColor(0xff3c8cf0);
		canvas.drawRect(0, 0, WIDTH, SKY_EDGE, paint);
		try (OutputStream os = new FileOutputStream(photo)) {
			// JPEG compression shifts colours slightly near the sky edge. The checks below sample
			// 35 and 20 pixels away from the edge and allow 2 pixels on the horizon level.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
		}

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
		intent.setData(Uri.fromFile(photo));
		// The empty extra_params bundle is expected to come back in the result intent, as asserted
		// below.
		intent.putExtra("extra_params", new Bundle());
		intent.putExtra("param_remove_source", false);
		final SkyEraserActivity activity = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup().get();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CropFragment);
		shot(activity, "1_crop");
		// The order follows the screenshots: the crop button leads to the erase choice, next
		// starts the colour erase, forward leads to the horizon panel and accept saves.
		activity.findViewById(R.id.button).performClick();
		shot(activity, "2_choice");
		activity.findViewById(R.id.next).performClick();
		shot(activity, "3_erase");
		shadowOf(activity).clickMenuItem(R.id.forward);
		waitFor(() -> activity.findViewById(R.id.panel).getVisibility() == View.VISIBLE);
		shot(activity, "4_horizon");
		shadowOf(activity).clickMenuItem(R.id.accept);
		// The save finishes later, so the test waits for the activity to finish before reading its
		// result.
		waitFor(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(result.getBooleanExtra("param_landscape_updated", false));
		assertNotNull(result.getBundleExtra("extra_params"));
		File yla = new File(result.getData().getPath());
		LandscapeInfo info;
		// The archive must hold photo.jpg, mask.png and landscape.ywlj.
		try (ZipFile zip = new ZipFile(yla)) {
			assertNotNull(zip.getEntry("photo.jpg"));
			Bitmap mask = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("mask.png")));
			// Sky pixels of the mask have non-zero alpha; field pixels 20 rows below the edge are
			// fully transparent.
			assertTrue(Color.alpha(mask.getPixel(WIDTH / 2, SKY_EDGE / 2)) > 0);
			assertEquals(0, Color.alpha(mask.getPixel(WIDTH / 2, SKY_EDGE + 20)));
			info = LandscapeInfo.loadJson(yla.getPath(), zip.getInputStream(zip.getEntry("landscape.ywlj")));
		}
		assertEquals(SKY_EDGE, info.getHorizonLevel(), 2);
		// The name is the photo file's name without its extension.
		assertEquals("field", info.getName());

		// A 480x800 stage is set up only so the saved landscape can be loaded from the returned
		// Uri string.
		YoStage stage = new YoStage(new YoRenderer("test"), new YoStageModel(null));
		stage.init();
		stage.setSize(480, 800);
		YoStageLandscapeSelectTask select = new YoStageLandscapeSelectTask(stage, result.getDataString());
		select.start();
		waitFor(select::isFinished);
		assertNull(select.getError());
		assertTrue(((PhotoLand) stage.getLandscape().getLand()).isContentInstalled());

		// createIntent opens the saved .yla for editing instead of a new photo, and the editor
		// loads its mask back.
		final SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class,
				SkyEraserActivity.createIntent(RuntimeEnvironment.getApplication(), result.getDataString())).setup().get();
		waitFor(() -> editor.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CropFragment);
		assertNotNull(editor.getEraserState().maskBitmap);
		// One right turn must be saved as a rotation of 90 once accepted.
		editor.findViewById(R.id.rotate_right).performClick();
		shadowOf(editor).clickMenuItem(R.id.accept);
		waitFor(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		try (ZipFile zip = new ZipFile(yla)) {
			assertEquals(90, LandscapeInfo.loadJson(yla.getPath(), zip.getInputStream(zip.getEntry("landscape.ywlj"))).getRotation());
		}
	}

	/**
	 * A photo whose size needs a sample size beyond 16 for this screen ends in the memory error.
	 */
	@Test
	public void tooLargePhotoEndsInMemoryError() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "huge.png");
		try (OutputStream os = new FileOutputStream(photo)) {
			// The header declares 40000x30000 but holds one row of pixels, so only the declared
			// size can be read; that size alone must lead to the memory error.
			os.write(PngHeader.of(40000, 30000));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
		intent.setData(Uri.fromFile(photo));
		final SkyEraserActivity activity = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup().get();
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// The activity finishes cancelled, and a toast names the memory problem.
		assertEquals("Not enough memory", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A landscape with an id whose gallery file does not exist yet is saved, not deleted after the move.
	 */
	@Test
	public void savesLandscapeWithIdButNoGalleryFile() throws Exception {
		LandscapeInfo info = new LandscapeInfo();
		info.setName("saved");
		// A file already exists at the local path; after the task it must still be there.
		info.setLocalPath(photo("saved.yla", 4, 4).getPath());
		EraserState state = new EraserState(info, Uri.fromFile(photo("saved.jpg", 40, 30)));
		state.photoBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		final boolean[] done = {false};
		// The callback sets done[0]; a one-element array lets the lambda change it.
		new SaveLandscapeTask(RuntimeEnvironment.getApplication(), state, () -> done[0] = true).execute(new String[0]);
		waitFor(() -> done[0]);
		assertTrue(new File(info.getLocalPath()).exists());
	}

	/**
	 * After a quarter turn the stored pivot lies in the turned photo: the middle of a 400x100 photo
	 * turned upright is at y 200; in landscape a 100x400 photo turned shows more than 100 px across.
	 */
	@Test
	public void turnedPhotoKeepsPivot() throws Exception {
		// A 400x100 photo turned upright has its middle at y 200, checked to within 2 pixels.
		assertEquals(200, turnAndStore(400, 100).getPortraitInfo().getPivot().y, 2);
	}

	@Test
	@Config(qualifiers = "land")
	public void turnedPhotoKeepsWidthInLandscape() throws Exception {
		// The "land" qualifier puts the screen in landscape orientation; a 100x400 photo turned on
		// its side must show more than 110 px across.
		assertTrue(turnAndStore(100, 400).getLandscapeInfo().getUndisclosedSize().width > 110);
	}

	/**
	 * Opens the photo, turns it right once and presses the crop button, then returns the landscape
	 * info the eraser state holds.
	 */
	private static LandscapeInfo turnAndStore(int width, int height) throws Exception {
		final SkyEraserActivity activity = open(photo("turned.jpg", width, height)).get();
		activity.findViewById(R.id.rotate_right).performClick();
		activity.findViewById(R.id.button).performClick();
		return activity.getEraserState().landscapeInfo;
	}

	/**
	 * Stopping while the tutorial video still loads leaves no player playing.
	 */
	@Test
	public void stopWhileVideoLoadsPlaysNothing() throws Exception {
		// Gives every media source an empty MediaInfo so the shadow player accepts the tutorial
		// video source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ActivityController<SkyEraserActivity> controller = open(photo("video.jpg", 40, 30));
		controller.get().findViewById(R.id.button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PhotoEraserFragment fragment = (PhotoEraserFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Called by hand with null, since no surface is created in this test.
		fragment.surfaceCreated(null);
		controller.pause().stop();
		// Two real seconds let any loading that runs on after the stop finish, so a late start
		// would show in the player state.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the fragment's private player field; null means no player was made.
		MediaPlayer player = ReflectionHelpers.getField(fragment, "player");
		assertTrue(player == null || shadowOf(player).getState() != ShadowMediaPlayer.State.STARTED);
	}

	/**
	 * Writes a blank JPEG of the given size at quality 90 into the cache directory, replacing any
	 * file with that name.
	 */
	private static File photo(String name, int width, int height) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (OutputStream os = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		return file;
	}

	/**
	 * Opens a new photo without extras and returns the controller once the crop fragment is
	 * showing.
	 */
	private static ActivityController<SkyEraserActivity> open(File photo) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
		intent.setData(Uri.fromFile(photo));
		final ActivityController<SkyEraserActivity> controller = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup();
		waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CropFragment);
		return controller;
	}

	/**
	 * Polls up to 1000 times, idling the main looper and sleeping 10 ms each round (at least 10
	 * s). It then checks the condition once more, so a timeout fails with "timed out".
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	/**
	 * Idles the looper first so pending layout and drawing are done. It then draws the decor view
	 * into target/shots/sky_eraser_<name>.png, creating the directory when needed.
	 */
	private static void shot(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		new File("target/shots").mkdirs();
		try (OutputStream os = new FileOutputStream("target/shots/sky_eraser_" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
