/*
 * Checks a JSON document's path helpers and its deferred validation. Also checks that a save task
 * writes the JSON as it was when started and leaves no .oldFile beside the file.
 */
package rs.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;

import rs.lib.AppHost;

@RunWith(RobolectricTestRunner.class)
public class JsonDocumentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private int myValidateCount = 0;

	@Test
	public void invalidationsRunOneValidateLaterAndApplyValidatesNow() throws Exception {
		new AppHost(RuntimeEnvironment.getApplication());
		JsonDocument doc = new JsonDocument() {
			@Override
			protected void doValidate() {
				myValidateCount++;
			}
		};
		// Passing true creates the missing objects along "a/b", and getData then sees the new
		// value.
		JsonUtil.putBoolean(JsonUtil.getObject(doc.getJson(), "a/b", true), "on", true);
		assertTrue(JsonUtil.getBoolean(doc.getData(), "a/b/on", false));
		// Without the create flag, a missing path gives null.
		assertNull(JsonUtil.getObject(doc.getJson(), "a/c"));
		doc.invalidate();
		doc.invalidate();
		// Two invalidations run no validation yet, and only one once the looper runs.
		assertEquals(0, myValidateCount);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, myValidateCount);
		doc.invalidate();
		// This invalidation plus apply lead to exactly one more validation.
		doc.apply();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, myValidateCount);
	}

	@Test
	public void saveTaskReplacesFileAndDropsOldCopy() throws Exception {
		File file = folder.newFile("options.json");
		JSONObject json = new JSONObject("{\"v\":1}");
		SaveTask task = new SaveTask(file.getPath(), json);
		task.start();
		// Changed after start, yet the file must still hold 1.
		json.put("v", 2);
		// Polls for up to 100 × 20 ms = 2 s, pumping the main looper between checks.
		for (int i = 0; i < 100 && !task.isFinished(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(task.isSuccess());
		FileInputStream is = new FileInputStream(file);
		assertEquals(1, JsonUtil.getInt(JsonUtil.readFromStream(is), "v"));
		is.close();
		assertFalse(new File(file.getPath() + ".oldFile").exists());
	}
}
