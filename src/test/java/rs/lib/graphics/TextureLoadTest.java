/*
 * Checks that a task queue of texture loads finishes when one load succeeds and another fails, the
 * queue being told to allow that failure. The good load must take its size from a 6 by 4 PNG and
 * register the texture with the manager. The missing file must leave no bitmap.
 */
package rs.lib.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import rs.lib.task.Task;
import rs.lib.task.TaskQueue;

import yo.app.AppLauncher;

@RunWith(RobolectricTestRunner.class)
public class TextureLoadTest {
	@Test
	public void queueFinishesWhenTexturesLoadedOrFailed() throws Exception {
		AppLauncher.copyBitmapOnMainThread();
		File png = File.createTempFile("tex", ".png");
		Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Application app = new Application("test");
		Texture good = app.createTextureFromPath(png.getAbsolutePath(), false);
		// Points at a file that does not exist.
		Texture missing = app.createTextureFromPath(png.getAbsolutePath() + ".gone", false);
		Task goodLoad = good.loader.create();
		Task missingLoad = missing.loader.create();
		TaskQueue queue = new TaskQueue();
		queue.add(goodLoad);
		// true lets this child fail without failing the queue.
		queue.add(missingLoad, true);

		queue.start();
		long end = System.currentTimeMillis() + 5000;
		// Pumps the main looper in real time, for at most 5 s, until the queue finishes.
		while (!queue.isFinished() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}

		assertTrue(queue.isFinished());
		// The error's text becomes the failure message.
		assertNull(String.valueOf(goodLoad.getError()), goodLoad.getError());
		assertEquals(6, good.getWidth());
		assertEquals(4, good.getHeight());
		assertTrue(app.getTextureManager().containsTexture(good));
		assertNotNull(missingLoad.getError());
		assertNull(missing.getBitmap());
	}
}
