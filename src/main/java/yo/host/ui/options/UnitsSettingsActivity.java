/*
 * Hosts UnitsSettingsFragment, which reads UnitManager on each start, edits only the preferences
 * while shown, and writes them back on pause. The three aspect lists are enabled only while
 * "custom" is chosen. On pause a custom choice is copied into the custom UnitSystem as JSON before
 * it is selected; then Options is invalidated and applied.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.locale.Strings;
import rs.lib.units.UnitManager;
import rs.lib.units.UnitSystem;

import yo.app.R;
import yo.host.model.options.Options;

/**
 * The unit system the app shows values in; the "custom" system takes a unit for each aspect.
 */
public class UnitsSettingsActivity extends BaseOptionsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new UnitsSettingsFragment()).commit();
		setTitle(Strings.get("Units"));
	}

	public static class UnitsSettingsFragment extends BaseOptionsFragment {
		/**
		 * Parallel to ASPECT_TITLES; each key is at once a preference key and a unit-system aspect
		 * name.
		 */
		private static final String[] ASPECTS = new String[] {"temperature", "wind_speed", "pressure"};
		private static final String[] ASPECT_TITLES = new String[] {"Temperature", "Wind speed", "Pressure"};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.units_settings);
			findPreference("unit_system").setTitle(Strings.get("Unit system"));
			for (int i = 0; i < ASPECTS.length; i++) {
				findPreference(ASPECTS[i]).setTitle(Strings.get(ASPECT_TITLES[i]));
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Reloaded on each start, so the screen shows UnitManager's state after a return.
			loadPreferences();
		}

		@Override
		public void onPause() {
			savePreferences();
			super.onPause();
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			ListPreference listPreference = (ListPreference) preference;
			// The value is set before getEntry so the summary shows the new choice.
			listPreference.setValue((String) newValue);
			listPreference.setSummary(listPreference.getEntry());
			if ("unit_system".equals(preference.getKey())) {
				// For example, picking "custom" enables the three aspect lists, and any other
				// system disables them.
				setCustomEnabled("custom".equals(newValue));
			}
			return true;
		}

		private void loadPreferences() {
			UnitManager manager = UnitManager.getInstance();
			String selected = manager.getCurrentUnitSystem().getId();
			show("unit_system", selected);
			UnitSystem custom = manager.findUnitSystem("custom");
			for (String aspect : ASPECTS) {
				// The aspect lists always show the custom system's units, even when another system
				// is selected.
				show(aspect, custom.getUnit(aspect));
			}
			setCustomEnabled("custom".equals(selected));
		}

		private void show(String key, String value) {
			ListPreference listPreference = (ListPreference) findPreference(key);
			listPreference.setValue(value);
			listPreference.setSummary(listPreference.getEntry());
			// The change listener is attached only to the preferences passed through here.
			listPreference.setOnPreferenceChangeListener(this);
		}

		private void setCustomEnabled(boolean enabled) {
			for (String aspect : ASPECTS) {
				findPreference(aspect).setEnabled(enabled);
			}
		}

		private void savePreferences() {
			UnitManager manager = UnitManager.getInstance();
			String selected = ((ListPreference) findPreference("unit_system")).getValue();
			// A non-custom choice leaves the custom system untouched.
			if ("custom".equals(selected)) {
				JSONObject json = new JSONObject();
				UnitSystem custom = manager.findUnitSystem("custom");
				try {
					for (String aspect : ASPECTS) {
						json.put(aspect, ((ListPreference) findPreference(aspect)).getValue());
					}
					custom.readJson(json);
				}
				catch (JSONException e) {
					// put fails only on bad values, so a JSONException is rethrown unchecked.
					throw new RuntimeException(e);
				}
				custom.apply();
			}
			// Selected after the custom system is updated, so choosing "custom" picks up the new
			// units.
			manager.select(selected);
			// the unit system is written into the options file when it is validated
			Options.getMainInstance().invalidate();
			Options.getMainInstance().apply();
		}
	}
}
