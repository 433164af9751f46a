package yo.daydream;

import android.os.Bundle;
import android.support.v7.preference.Preference;

import rs.lib.locale.Strings;

import yo.app.R;
import yo.host.ui.options.BaseOptionsActivity;
import yo.host.ui.options.BaseOptionsFragment;

/**
 * The daydream screen opened from the app's settings. The daydream itself is chosen in Android's
 * settings: its item returns result 6, which the main screen runs by opening them.
 */
public class DreamSettingsActivityForApp extends BaseOptionsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences fragment fills the activity's content view.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new DreamSettingsFragment()).commit();
		setTitle(Strings.get("Daydream"));
	}

	public static class DreamSettingsFragment extends BaseOptionsFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.dream_settings);
			// "system_settings" must exist in dream_settings, or the lines below throw a
			// NullPointerException.
			Preference preference = findPreference("system_settings");
			preference.setTitle(Strings.get("Daydream settings"));
			preference.setSummary(Strings.get("Choose the app as your daydream"));
			preference.setOnPreferenceClickListener(this);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// This screen only finishes; whoever started it reads result 6 and opens Android's
			// settings.
			getActivity().setResult(6);
			getActivity().finish();
			return true;
		}
	}
}
