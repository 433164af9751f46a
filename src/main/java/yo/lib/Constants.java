package yo.lib;

/**
 * Same name as AppDirs.localLandscapes, but under the cache, not the files folder.
 */
public class Constants {
	/**
	 * Folder in the app's cache where server landscapes are downloaded, one sub-folder per landscape.
	 */
	public static final String DOWNLOAD_DIR = "landscapes";
}
