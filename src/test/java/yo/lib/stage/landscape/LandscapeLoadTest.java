/*
 * Loads landscapes through the stage's select task and checks what ends up on a 480x800 stage: the
 * built-in village and sky, a .yla archive read from a path or a content Uri, a folder, and a
 * folder served over HTTP by StubServer. Each photo case is written to a fresh temp directory as a
 * JSON manifest, a 200x100 grey JPEG and a PNG mask opaque on its left half, so
 * assertPhotoLandscape can check size, horizon and cut-out. Every load goes through waitFor, which
 * pumps the main looper until the task finishes. A manifest without a type, or a server folder
 * without its photo, must leave a SkyLandscape on the stage.
 */
package yo.lib.stage.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.AppHost;
import rs.lib.LibFlags;
import rs.lib.graphics.Image;
import rs.lib.graphics.Texture;
import rs.lib.task.Task;

import yo.lib.landscape.village.VillageLandscape;
import yo.lib.model.server.YoServer;
import yo.lib.stage.YoRenderer;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.model.YoStageModel;
import yo.stub.server.StubServer;

/**
 * A landscape of each kind, chosen by id, loads and stands on the stage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeLoadTest {
	/**
	 * The tests compare the name, horizonLevel 40 and rotation 0 against the loaded info, and
	 * portraitPhotoTurned270 changes the rotation by text replacement.
	 */
	private static final String MANIFEST = "{\"type\": \"picture\", \"name\": \"Lake\", \"formatVersion\": 2, \"horizonLevel\": 40, \"rotation\": 0}";
	private YoStage myStage;
	private StubServer myServer;

	@Before
	public void setUp() {
		new AppHost(RuntimeEnvironment.getApplication());
		// Each test gets its own stage, initialised and then sized; builtInLandscape's layout
		// check depends on the 480x800 size.
		myStage = new YoStage(new YoRenderer("test"), new YoStageModel(null));
		myStage.init();
		myStage.setSize(480, 800);
	}

	@After
	public void tearDown() {
		// Only the server tests start a StubServer; the URL that startServer set is also cleared
		// so later tests see no server.
		if (myServer != null) myServer.stop();
		YoServer.geti().setServerUrl(null);
	}

	@Test
	public void builtInLandscape() throws Exception {
		YoStageLandscapeSelectTask task = select("com.yowindow.village");

		assertNull(task.getError());
		Landscape landscape = myStage.getLandscape();
		assertTrue(landscape instanceof VillageLandscape);
		assertEquals("Village", landscape.info.getName());
		assertEquals(785, landscape.info.getHorizonLevel());
		LandPart land = landscape.getLand();
		assertEquals(1280, land.getWidth());
		// (int) (785 * 4 / 3f) = (int) 1046.67 = 1046, so the sky horizon is the land's horizon
		// times 4/3, truncated.
		assertEquals((int) (785 * 4 / 3f), land.getSkyHorizonLevel());
		Image picture = (Image) land.getContentContainer().getChildAt(0);
		assertEquals(48, picture.getTexture().getWidth());
		// laid out on the 480x800 stage: the land is stretched to the longer side
		assertEquals(800, landscape.getWidth(), 0);
	}

	@Test
	public void ylaFile() throws Exception {
		File file = writeYla();

		assertPhotoLandscape(select(file.getAbsolutePath()));
	}

	@Test
	public void importedContent() throws Exception {
		// No file stands behind this Uri: the shadow resolver hands out the .yla bytes for it, so
		// the file load task reads the archive as a stream.
		Uri uri = Uri.parse("content://downloads/lake.yla");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(writeYla()));
		LandscapeFileLoadTask task = new LandscapeFileLoadTask(myStage, uri);
		task.start();
		waitFor(task);
		// LandscapeFileLoadTask only loads; putting its result on the stage is a separate step
		// here, and the idle then runs what that step posted to the main looper.
		myStage.selectLandscape(task.landscape, task.getError());
		shadowOf(Looper.getMainLooper()).idle();

		assertPhotoLandscape(task);
	}

	@Test
	public void folder() throws Exception {
		File dir = writeFolder(new File(tempDir(), "lake"), MANIFEST, true);

		assertPhotoLandscape(select(dir.getAbsolutePath()));
	}

	@Test
	public void folderWithoutMask() throws Exception {
		File dir = writeFolder(new File(tempDir(), "nomask"), MANIFEST, true);
		// With the mask removed the photo must install uncut, so a pixel in the left half, which
		// the mask would clear, stays fully opaque at 255.
		new File(dir, "mask.png").delete();

		assertNull(select(dir.getAbsolutePath()).getError());
		PhotoLand land = (PhotoLand) myStage.getLandscape().getLand();
		assertTrue(land.isContentInstalled());
		assertEquals(255, alpha(((Image) land.getContentContainer().getChildAt(0)).getTexture(), 20, 50));
	}

	@Test
	public void portraitPhotoTurned270() throws Exception {
		File dir = writeFolder(new File(tempDir(), "tall"), MANIFEST.replace("\"rotation\": 0", "\"rotation\": 270"), true);
		// Overwrites the 200x100 photo from writeFolder with one 100 wide and 200 tall.
		Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(new File(dir, "photo.jpg")));

		select(dir.getAbsolutePath());
		// turned about its top-left corner, the photo lies above it by its width
		assertEquals(100, myStage.getLandscape().getLand().getContentContainer().getChildAt(0).getY(), 0);
	}

	@Test
	public void skyScaleFollowsDensity() throws Exception {
		int dpi = LibFlags.dpi;
		// LibFlags.dpi is static, so it is restored in finally even if the assertion fails; at 120
		// dpi the expected scale is 1.2 * 120 / 160 = 0.9.
		LibFlags.dpi = 120;
		try {
			select("com.yowindow.sky");
			assertEquals(1.2f * 120 / 160, myStage.getStageModel().getSkyModel().getScale(), 1e-6);
		}
		finally {
			LibFlags.dpi = dpi;
		}
	}

	@Test
	public void serverLandscape() throws Exception {
		File dir = tempDir();
		writeFolder(new File(dir, "lake1"), MANIFEST, true);
		// The landscape is then asked for by its server URL, /l/ plus the folder name under the
		// served directory.
		startServer(dir);

		assertPhotoLandscape(select(myServer.getUrl() + "/l/lake1"));
		// The photo must have been fetched exactly once.
		assertEquals(1, myServer.countRequests("/l/lake1/photo.jpg"));
	}

	@Test
	public void manifestWithoutTypeFails() throws Exception {
		File dir = writeFolder(new File(tempDir(), "notype"), "{\"name\": \"No type\"}", true);

		YoStageLandscapeSelectTask task = select(dir.getAbsolutePath());

		// The error message doubles as the failure text, so a wrong error shows what was raised.
		assertTrue(task.getError().getMessage(), task.getError().getMessage().endsWith("no_type"));
		assertTrue(myStage.getLandscape() instanceof SkyLandscape);
	}

	@Test
	public void missingServerFileFails() throws Exception {
		File dir = tempDir();
		// withPhoto false leaves photo.jpg out, so the server has no file for the one request the
		// loader makes for it.
		writeFolder(new File(dir, "lake2"), MANIFEST, false);
		startServer(dir);

		YoStageLandscapeSelectTask task = select(myServer.getUrl() + "/l/lake2");

		assertNotNull(task.getError());
		assertEquals(1, myServer.countRequests("/l/lake2/photo.jpg"));
		assertTrue(myStage.getLandscape() instanceof SkyLandscape);
	}

	private void assertPhotoLandscape(Task task) throws Exception {
		// Used for every load of the MANIFEST fixture; the error text becomes the failure message
		// so a failed load shows its cause.
		assertNull(String.valueOf(task.getError()), task.getError());
		Landscape landscape = myStage.getLandscape();
		assertEquals("Lake", landscape.info.getName());
		assertEquals(40, landscape.info.getHorizonLevel());
		assertEquals(0, landscape.info.getRotation());
		PhotoLand land = (PhotoLand) landscape.getLand();
		assertTrue(land.isContentInstalled());
		assertEquals(200, land.getWidth());
		assertEquals(100, land.getHeight());
		assertEquals(40, land.getSkyHorizonLevel());
		Texture photo = ((Image) land.getContentContainer().getChildAt(0)).getTexture();
		assertEquals(200, photo.getWidth());
		// the mask's opaque left half is cut out of the photo
		assertEquals(0, alpha(photo, 20, 50));
		// x=180 lies in the mask's transparent right half, so the photo keeps its full alpha
		// there.
		assertEquals(255, alpha(photo, 180, 50));
	}

	private YoStageLandscapeSelectTask select(String id) throws Exception {
		YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(myStage, id);
		task.start();
		waitFor(task);
		return task;
	}

	private static void waitFor(Task task) throws Exception {
		// Polls for at most 10 s, running main-looper work every 5 ms; the idle after the loop
		// runs whatever the task posted as it finished, and a task still running then fails the
		// test.
		long end = System.currentTimeMillis() + 10000;
		while (!task.isFinished() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("task hangs: " + task, task.isFinished());
	}

	private void startServer(File landscapeDir) throws Exception {
		myServer = new StubServer();
		myServer.setLandscapeDir(landscapeDir);
		myServer.start();
		YoServer.geti().setServerUrl(myServer.getUrl());
	}

	private static int alpha(Texture texture, int x, int y) {
		// Reads the fourth of the pixel's four bytes in the bitmap buffer as alpha, and & 0xff
		// turns the signed byte into 0..255; for (20, 50) on the 200-wide photo that is byte (50 *
		// 200 + 20) * 4 + 3 = 40083.
		return texture.getBitmap().getBuffer().get((y * texture.getWidth() + x) * 4 + 3) & 0xff;
	}

	private static File writeYla() throws Exception {
		// The archive holds the manifest as landscape.ywlj next to photo.jpg and mask.png, with no
		// manifest.ywlj.
		File file = new File(tempDir(), "lake.yla");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (String name : new String[] {"landscape.ywlj", "photo.jpg", "mask.png"}) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(landscapeFile(name, MANIFEST));
			zip.closeEntry();
		}
		zip.close();
		return file;
	}

	private static File tempDir() throws Exception {
		// A new directory on each call, so no two tests share files.
		return Files.createTempDirectory("landscape").toFile();
	}

	private static File writeFolder(File dir, String manifest, boolean withPhoto) throws Exception {
		dir.mkdirs();
		// Both manifest names get the same text; without the photo only the two manifests and the
		// mask are written.
		String[] names = withPhoto ? new String[] {"landscape.ywlj", "manifest.ywlj", "photo.jpg", "mask.png"} : new String[] {"landscape.ywlj", "manifest.ywlj", "mask.png"};
		for (String name : names) {
			Files.write(new File(dir, name).toPath(), landscapeFile(name, manifest));
		}
		return dir;
	}

	/**
	 * A 200x100 grey photo, a mask opaque on its left half, or the manifest.
	 */
	private static byte[] landscapeFile(String name, String manifest) {
		if (name.endsWith(".ywlj")) return manifest.getBytes();
		// Both images are 200x100; the mask paints columns 0 to 99 black and leaves the right half
		// as created.
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (name.equals("photo.jpg")) {
			bitmap.eraseColor(Color.GRAY);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		else {
			for (int x = 0; x < 100; x++) {
				for (int y = 0; y < 100; y++) bitmap.setPixel(x, y, Color.BLACK);
			}
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return out.toByteArray();
	}
}
