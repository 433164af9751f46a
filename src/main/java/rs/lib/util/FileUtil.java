package rs.lib.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	/** The canonical form of the path; the absolute path when it cannot be resolved. */
	public static String canonicalPath(String path) {
		File file = new File(path);
		try {
			// Resolves "." and ".." and links, which needs the file system.
			return file.getCanonicalPath();
		}
		catch (IOException e) {
			return file.getAbsolutePath();
		}
	}
}
