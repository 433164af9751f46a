/*
 * Shows advanced options in a preference fragment hosted by AdvancedActivity. onCreate inflates
 * the XML screen, sets localized titles and removes entries that do not apply: the weather entry
 * outside debug builds and the purchase entries outside the free version. onStart attaches click
 * listeners and reads the fun switch from GeneralPrefs; onPause writes it back and applies the
 * options. A click either opens weather settings or finishes the activity with a result code,
 * which SettingsActivity passes on to its own caller.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.Log2;
import rs.lib.locale.Strings;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.GeneralPrefs;
import yo.host.model.options.Options;

/**
 * Hosts AdvancedFragment; result codes 3 (redeem code), 4 (restore purchases) and 5 (report) tell
 * the caller what to run.
 */
public class AdvancedActivity extends BaseOptionsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing into android.R.id.content puts the fragment in the activity's root view, so no
        // layout file is needed.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AdvancedFragment()).commit();

        setTitle(Strings.get("Advanced"));
    }

    public static class AdvancedFragment extends BaseOptionsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.advanced_settings);
            PreferenceScreen screen = (PreferenceScreen)findPreference("root");

            Preference weatherPreference = findPreference("weather");
            // Once the weather entry is removed, findPreference("weather") returns null, and
            // bindPreferences checks for that.
            if (!Log2.debug) {
                screen.removePreference(weatherPreference);
            }
            else {
                weatherPreference.setTitle(Strings.get("Weather"));
            }

            Preference funNote = findPreference("fun");
            funNote.setTitle(Strings.get("I want to have fun"));
            funNote.setSummary(Strings.get("Enable surprises"));

            // Redeem code and restore purchases lead to the full version, so only the free
            // version offers them.
            if (!Host.getInstance().getHostModel().getHostState().isFreeVersion()) {
                screen.removePreference(findPreference("redeem_code"));
                screen.removePreference(findPreference("restore_purchases"));
            }
            else {
                findPreference("redeem_code").setTitle(Strings.get("Redeem code"));
                findPreference("restore_purchases").setTitle(Strings.get("Restore purchases"));
            }

            Preference sendReportNote = findPreference("send_report");
            sendReportNote.setTitle(Strings.get("Send report"));
        }

        @Override
        public void onStart() {
            super.onStart();

            bindPreferences();
        }

        @Override
        public void onPause() {
            savePreferences();
            super.onPause();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Accepts every change so the switch updates on screen; the value is stored only in
            // savePreferences.
            return true;
        }

        /**
         * Each optional entry is null-checked because onCreate may have removed it. The fun switch
         * is never removed, so it is cast directly.
         */
        private void bindPreferences() {
            Preference preference;
            preference = findPreference("weather");
            if (preference != null)
                preference.setOnPreferenceClickListener(this);

            preference = findPreference("fun");
            SwitchPreference switchPreference = (SwitchPreference)preference;
            switchPreference.setChecked(GeneralPrefs.isFunEnabled());

            preference = findPreference("send_report");
            if (preference != null)
                preference.setOnPreferenceClickListener(this);

            preference = findPreference("redeem_code");
            if (preference != null)
                preference.setOnPreferenceClickListener(this);

            preference = findPreference("restore_purchases");
            if (preference != null)
                preference.setOnPreferenceClickListener(this);
        }

        private void savePreferences() {
            Preference preference;

            preference = findPreference("fun");
            SwitchPreference switchPreference = (SwitchPreference)preference;
            GeneralPrefs.setFunEnabled(switchPreference.isChecked());

            // Applies the main options instance after the switch value is stored through
            // GeneralPrefs.
            Options.getMainInstance().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean handled = true;

            String key = preference.getKey();

            // Keys are compared ignoring case. Any key not listed here, such as the fun switch,
            // leaves handled false so default handling proceeds.
            if ("weather".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ACTIVITY_CLEAR_TOP means an existing weather settings instance in the task
                // is brought forward with the activities above it cleared, instead of a second one
                // being stacked.
                startActivityForResult(intent, 1);
            }
            else if ("send_report".equalsIgnoreCase(key)) {
                // Result 5 reaches SettingsFragment.onActivityResult, which forwards 3, 4 and 5 to
                // its own caller and closes as well.
                getActivity().setResult(5);
                getActivity().finish();
            }
            else if ("redeem_code".equalsIgnoreCase(key)) {
                // Result 3: the main screen opens the redeem code dialog.
                getActivity().setResult(3);
                getActivity().finish();
            }
            else if ("restore_purchases".equalsIgnoreCase(key)) {
                // Result 4: the main screen restores purchases.
                getActivity().setResult(4);
                getActivity().finish();
            }
            else {
                handled = false;
            }

            return handled;
        }
    }
}
