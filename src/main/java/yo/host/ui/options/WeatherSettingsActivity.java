/*
 * The fragment shows WeatherPrefs' two provider ids on each start, and on pause writes them back
 * and applies Options. A null id maps to the "" entry and back, so the list preferences never hold
 * null.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import rs.lib.locale.Strings;

import yo.app.R;
import yo.host.model.options.Options;
import yo.host.model.options.WeatherPrefs;

/**
 * The weather providers used where a location has no provider of its own (debug builds only);
 * "" stands for the server's choice.
 */
public class WeatherSettingsActivity extends BaseOptionsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new WeatherSettingsFragment()).commit();
		setTitle(Strings.get("Weather"));
	}

	public static class WeatherSettingsFragment extends BaseOptionsFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.weather_settings);
			findPreference("current_provider").setTitle(Strings.get("Current weather"));
			findPreference("forecast_provider").setTitle(Strings.get("Weather forecast"));
		}

		@Override
		public void onStart() {
			super.onStart();
			// Reloaded on each start, so the values match WeatherPrefs after a return.
			show("current_provider", WeatherPrefs.getCurrentProviderId());
			show("forecast_provider", WeatherPrefs.getForecastProviderId());
		}

		@Override
		public void onPause() {
			WeatherPrefs.setCurrentProviderId(valueOf("current_provider"));
			WeatherPrefs.setForecastProviderId(valueOf("forecast_provider"));
			// Applied once, after both ids are set.
			Options.getMainInstance().apply();
			super.onPause();
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			ListPreference listPreference = (ListPreference) preference;
			// The value is set before getEntry so the summary shows the new choice.
			listPreference.setValue((String) newValue);
			listPreference.setSummary(listPreference.getEntry());
			return true;
		}

		private void show(String key, String providerId) {
			ListPreference listPreference = (ListPreference) findPreference(key);
			// For example, a null id selects the "" entry.
			listPreference.setValue(providerId == null ? "" : providerId);
			listPreference.setSummary(listPreference.getEntry());
			listPreference.setOnPreferenceChangeListener(this);
		}

		private String valueOf(String key) {
			String value = ((ListPreference) findPreference(key)).getValue();
			// The "" entry goes back to WeatherPrefs as null.
			return "".equals(value) ? null : value;
		}
	}
}
