/*
 * Drives the landscape gallery against .yla archives written into the landscapes folder of
 * external storage. The activity must list only those archives, fill the cache's .thumbnails
 * folder with one thumbnail each, and hand back the picked file as its result. The item loader and
 * the thumbnail task are also run directly, to check that they release the archive file and that a
 * photo which will not decode gives no thumbnail.
 */
package yo.lib.system.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yo.lib.AppDirs;
import yo.lib.stage.landscape.LandscapeInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeGalleryTest {
	/**
	 * Lists the .yla files of the landscapes folder (not other files), builds their thumbnails and
	 * returns the picked file's Uri.
	 */
	@Test
	public void listsLandscapeFilesAndReturnsPicked() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), AppDirs.landscapes);
		dir.mkdirs();
		File first = writeLandscape(new File(dir, "first.yla"), "first");
		writeLandscape(new File(dir, "second.yla"), "second");
		new File(dir, "notes.txt").createNewFile();

		LandscapeGallery gallery = Robolectric.buildActivity(LandscapeGallery.class).setup().get();
		// The gallery's grid is the first child of the content view.
		GridView grid = (GridView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		// Loading and thumbnails finish asynchronously, so this polls up to 300 times, 10 ms
		// apart, until the adapter is set and two thumbnails exist; notes.txt must not produce a
		// third.
		for (int i = 0; i < 300 && (grid.getAdapter() == null || thumbCount() < 2); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(2, thumbCount());

		// The test does not fix the grid's order, so it looks up the position of the item named
		// first.
		int position = ((LandscapeGalleryItem) grid.getAdapter().getItem(0)).getLandscapeInfo().getName().equals("first") ? 0 : 1;
		grid.performItemClick(null, position, 0);
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		// The result Intent carries the picked archive as a Uri whose path is the file's absolute
		// path.
		assertEquals(first.getAbsolutePath(), shadowOf(gallery).getResultIntent().getData().getPath());
	}

	@Test
	public void archivesClosedAfterReading() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), AppDirs.landscapes);
		dir.mkdirs();
		File file = writeLandscape(new File(dir, "lake.yla"), "lake");
		assertEquals(1, new LandscapeGalleryItemLoader(RuntimeEnvironment.getApplication()).loadInBackground().size());
		// Reads /proc/self/fd, so the check needs a Linux-like host; a descriptor still resolving
		// to the archive means it was left open.
		assertFalse(isOpen(file));
		// doInBackground is called directly with the archive path and two size arguments, here
		// matching the 40x30 photo, and returns the thumbnail file.
		assertTrue(thumbTask().doInBackground(file.getPath(), "40", "30").exists());
		assertFalse(isOpen(file));
	}

	@Test
	public void undecodablePhotoGivesNoThumb() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.yla");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("photo.jpg"));
			// Three bytes are no image, so the task must return null instead of a file.
			zip.write(new byte[] {1, 2, 3});
		}
		assertNull(thumbTask().doInBackground(file.getPath(), "40", "30"));
	}

	private static LandscapeThumbLoadTask thumbTask() {
		LandscapeThumbLoadTask task = new LandscapeThumbLoadTask();
		// A bare LandscapeInfo and a thumbs folder under the cache are all the task is given here.
		task.setLandscapeInfo(new LandscapeInfo());
		task.setThumbDir(RuntimeEnvironment.getApplication().getCacheDir() + "/thumbs");
		return task;
	}

	private static boolean isOpen(File file) throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().equals(file.getCanonicalPath())) return true;
		}
		return false;
	}

	private static int thumbCount() {
		File[] thumbs = new File(RuntimeEnvironment.getApplication().getCacheDir(), ".thumbnails").listFiles();
		return thumbs == null ? 0 : thumbs.length;
	}

	private static File writeLandscape(File file, String name) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("landscape.ywlj"));
			zip.write(("{\"type\":\"picture\",\"name\":\"" + name + "\"}").getBytes("UTF-8"));
			Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			// The photo is one solid colour; erasing to 0 afterwards makes the mask fully
			// transparent.
			photo.eraseColor(0xff2e8b2e);
			zip.putNextEntry(new ZipEntry("photo.jpg"));
			photo.compress(Bitmap.CompressFormat.JPEG, 90, zip);
			photo.eraseColor(0);
			zip.putNextEntry(new ZipEntry("mask.png"));
			photo.compress(Bitmap.CompressFormat.PNG, 100, zip);
		}
		return file;
	}
}
