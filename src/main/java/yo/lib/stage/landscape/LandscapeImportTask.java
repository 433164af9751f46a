/*
 * Copies the content on a new thread and finishes the task through the task's thread controller.
 * The file name is the uri's last path segment, or "imported" when there is none. It is stripped
 * of any directory part and given the landscape extension. Importing two files with the same name
 * therefore overwrites the earlier copy.
 */
package yo.lib.stage.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rs.lib.AppHost;
import rs.lib.RsError;
import rs.lib.task.Task;

import yo.lib.AppDirs;
import yo.lib.utils.IoUtils;

/**
 * Copies a landscape file given by a content:// uri into the app's local landscapes folder;
 * getResultUri() is the file:// uri of the copy.
 */
public class LandscapeImportTask extends Task {
	private final Uri myUri;
	private Uri myResultUri;

	public LandscapeImportTask(Uri uri) {
		myUri = uri;
	}

	@Override
	protected void doStart() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final RsError error = copy();
				myThreadController.post(new Runnable() {
					@Override
					public void run() {
						// A task cancelled during the copy returns here without finishing; the
						// copied file remains in place.
						if (myIsCancelled) return;
						if (error != null) errorFinish(error);
						else done();
					}
				});
			}
		}).start();
	}

	private RsError copy() {
		Context context = AppHost.getInstance().getContext();
		File dir = new File(context.getFilesDir(), AppDirs.localLandscapes);
		dir.mkdirs();
		String name = myUri.getLastPathSegment();
		if (name == null) name = "imported";
		// getName drops any directory part so the copy stays inside dir; for example, "a/b/x"
		// becomes "x".
		name = new File(name).getName();
		if (!name.endsWith("." + LandscapeInfo.FILE_EXTENSION)) name += "." + LandscapeInfo.FILE_EXTENSION;
		File file = new File(dir, name);
		InputStream is = null;
		OutputStream os = null;
		try {
			is = context.getContentResolver().openInputStream(myUri);
			// openInputStream may return null, and that case is reported as an error result rather
			// than thrown.
			if (is == null) return new RsError("error", "Can't open " + myUri);
			os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				os.write(buffer, 0, n);
			}
		}
		catch (IOException e) {
			// The output is closed before the partial file is deleted.
			IoUtils.closeSilently(os);
			file.delete();
			return new RsError(e);
		}
		finally {
			IoUtils.closeSilently(is);
			IoUtils.closeSilently(os);
		}
		// Set only after a complete copy, so it stays null on any error.
		myResultUri = Uri.fromFile(file);
		return null;
	}

	public Uri getResultUri() {
		return myResultUri;
	}
}
