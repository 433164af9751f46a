/*
 * Checks two rules of the landscape records. A file counts as editable only when it sits directly
 * in the landscapes folder under external storage, not in a subfolder of it. A lookup of an absent
 * id must keep returning null while another thread adds 5000 entries to the same collection.
 */
package yo.lib.stage.landscape;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.lib.AppDirs;

@RunWith(RobolectricTestRunner.class)
public class LandscapeInfoTest {
	@Test
	public void editableOnlyInLandscapesFolder() {
		String landscapes = Environment.getExternalStorageDirectory() + "/" + AppDirs.landscapes;
		LandscapeInfo info = new LandscapeInfo();
		info.setLocalPath(landscapes + "/lake.yla");
		assertTrue(info.isEditable());
		info.setLocalPath(landscapes + "/other/lake.yla");
		assertFalse(info.isEditable());
	}

	@Test
	public void findByIdWhilePutting() throws Exception {
		LandscapeInfoCollection collection = new LandscapeInfoCollection();
		// The main thread polls findById for as long as this thread is alive, so the lookups
		// overlap the puts.
		Thread putter = new Thread(() -> {
			for (int i = 0; i < 5000; i++) {
				LandscapeInfo info = new LandscapeInfo();
				info.setLocalPath("/lake" + i + ".yla");
				collection.put(info);
			}
		});
		putter.start();
		while (putter.isAlive()) assertNull(collection.findById("none"));
	}
}
