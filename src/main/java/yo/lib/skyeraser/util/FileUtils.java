package yo.lib.skyeraser.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {
	/**
	 * A file in the app's external pictures folder (where the camera writes a new photo); the file
	 * itself is not created.
	 */
	public static File createFile(Context context, String name, String extension) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		return new File(dir, name + extension);
	}

	/**
	 * Children are deleted depth-first before their directory, because File.delete() fails on a
	 * directory that is not empty. listFiles() is null for a plain file. Results of delete() are
	 * ignored.
	 */
	public static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}
}
