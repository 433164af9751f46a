package yo.host.ui.options;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A screen of preferences; screens register it as the click and change listener of their
 * preferences and override what they handle.
 */
public class BaseOptionsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Not consumed, so the preference's default click handling still runs.
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Accepts every change, so the new value is stored as given.
		return true;
	}
}
