package yo.lib.stage.landscape.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when each landscape folder was last used, so unused downloads can be removed.
 */
public class LandscapePreferences {
	private static final String NAME = "landscape_preferences";
	/**
	 * Prefix for the per-folder keys: "lastUse:" followed by the folder path.
	 */
	private static final String KEY_LAST_USE = "lastUse:";
	private final SharedPreferences myPrefs;

	public LandscapePreferences(Context context) {
		myPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public void setLastUseTimestamp(String path, long timestamp) {
		// apply() writes in the background, but the new value can be read back at once.
		myPrefs.edit().putLong(KEY_LAST_USE + path, timestamp).apply();
	}

	/**
	 * 0 when the folder was never recorded.
	 */
	public long getLastUseTimestamp(String path) {
		return myPrefs.getLong(KEY_LAST_USE + path, 0);
	}
}
