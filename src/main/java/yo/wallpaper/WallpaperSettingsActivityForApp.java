/*
 * A settings screen hosting one fragment with a landscape list. The list starts from the stored
 * wallpaper landscape id, with null shown as the empty-string entry. Each choice updates the shown
 * value and summary at once. On pause the choice is written back to the options, with the empty
 * string stored as null, and applied.
 */
package yo.wallpaper;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import rs.lib.locale.Strings;

import yo.app.R;
import yo.host.model.options.Options;
import yo.host.ui.options.BaseOptionsActivity;
import yo.host.ui.options.BaseOptionsFragment;
import yo.wallpaper.model.options.WallpaperOptions;

/**
 * The live wallpaper's settings, opened from the app's settings: the landscape the wallpaper
 * shows ("" follows the location's landscape).
 */
public class WallpaperSettingsActivityForApp extends BaseOptionsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new WallpaperSettingsFragment()).commit();
		setTitle("Android " + Strings.get("Wallpaper"));
	}

	public static class WallpaperSettingsFragment extends BaseOptionsFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.wallpaper_settings);
			ListPreference landscape = (ListPreference) findPreference("landscape");
			landscape.setTitle(Strings.get("Landscape"));
			String landscapeId = WallpaperOptions.getLandscapeId();
			landscape.setValue(landscapeId == null ? "" : landscapeId);
			// The summary is the label of the chosen entry, not its id.
			landscape.setSummary(landscape.getEntry());
			landscape.setOnPreferenceChangeListener(this);
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			ListPreference landscape = (ListPreference) preference;
			// Setting the value here makes getEntry return the new choice's label for the summary;
			// returning true lets the preference keep it as well.
			landscape.setValue((String) newValue);
			landscape.setSummary(landscape.getEntry());
			return true;
		}

		@Override
		public void onPause() {
			String landscapeId = ((ListPreference) findPreference("landscape")).getValue();
			WallpaperOptions.setLandscapeId("".equals(landscapeId) ? null : landscapeId);
			Options.getMainInstance().apply();
			super.onPause();
		}
	}
}
