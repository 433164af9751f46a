package yo.lib;

/**
 * Folder names of the app's files, relative to external storage or to the app's files folder.
 */
public class AppDirs {
	public static final String root = "Weather";
	/**
	 * "Weather/landscapes" under external storage; localLandscapes sits in the app's files folder.
	 */
	public static final String landscapes = root + "/landscapes";
	public static final String localLandscapes = "landscapes";
}
