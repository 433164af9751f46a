package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.task.Task;

/**
 * Writes a JSON tree to a file on a background thread. The text is taken when the task starts, so
 * later changes to the tree are not written. The new text goes to a temporary file first; the old
 * file stays as path + ".oldFile" until the new one is in place, so a reader finds a whole file
 * under one of the two names.
 */
public class SaveTask extends Task {
	private final String myPath;
	private final JSONObject myJson;

	public SaveTask(String path, JSONObject json) {
		myPath = path;
		myJson = json;
	}

	@Override
	protected void doStart() {
		// The text is taken on the starting thread, so the worker never touches the tree.
		final String text = myJson.toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				RsError error = null;
				try {
					write(text);
				} catch (IOException e) {
					error = new RsError(e, "Options were not saved");
				}
				final RsError result = error;
				myThreadController.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) errorFinish(result);
						else done();
					}
				});
			}
		}, "SaveTask").start();
	}

	private void write(String text) throws IOException {
		File file = new File(myPath);
		// The temporary file is overwritten on each save.
		File tmp = new File(myPath + ".tmp");
		File old = new File(myPath + ".oldFile");
		FileOutputStream os = new FileOutputStream(tmp);
		try {
			os.write(text.getBytes("UTF-8"));
		} finally {
			os.close();
		}
		if (file.exists()) {
			// A leftover ".oldFile" from an earlier save is removed first, since renameTo onto an
			// existing file can fail on some platforms.
			old.delete();
			if (!file.renameTo(old)) throw new IOException("Can't rename " + file + " to " + old);
		}
		// Until this rename succeeds, the path is missing and ".oldFile" holds the previous text.
		if (!tmp.renameTo(file)) throw new IOException("Can't rename " + tmp + " to " + file);
		// The backup goes only once the new file is in place.
		old.delete();
	}
}
