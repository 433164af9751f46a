/*
 * Shows notification options in a preference fragment: a master show switch, switches for
 * forecast, lock screen and status-bar temperature, and a theme list. onCreate inflates the XML,
 * sets localized titles and removes entries based on version and system level. onStart reads
 * NotificationSettings into the widgets and attaches listeners. Switch clicks, theme changes and
 * onPause all call savePreferences, which writes every entry still present back and applies the
 * main options instance. The master switch enables or greys out the three sub-options.
 */
package yo.host.ui.options;

import android.os.Build;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.Log2;
import rs.lib.locale.Strings;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.NotificationSettings;
import yo.host.model.options.Options;

public class NotificationSettingsActivity extends BaseOptionsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new NotificationSettingsFragment()).commit();
		
		setTitle(Strings.get("Notification"));
	}
	
	public static class NotificationSettingsFragment extends BaseOptionsFragment {
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        addPreferencesFromResource(R.xml.notification_settings);
	        // The root screen is kept so entries can be removed from it. A removed entry can no
	        // longer be found later, which is why the load, save and enable helpers null-check
	        // each optional key.
	        PreferenceScreen screen = (PreferenceScreen) findPreference("root");

	        Preference preference;
	        
	        preference = findPreference("show");
	        preference.setTitle(Strings.get("Show Notifications"));

			preference = findPreference("show_forecast");
			preference.setTitle(Strings.get("Weather forecast"));
			boolean isFreeVersion = Host.getInstance().getHostModel().getHostState().isFreeVersion();
			// The forecast switch is hidden in the free version unless this is a debug build; the
			// full version always shows it.
			if (isFreeVersion && !Log2.debug) {
				screen.removePreference(preference);
			}

	        preference = findPreference("show_on_lock_screen");
	        preference.setTitle(Strings.get("Show on Lock Screen"));
	        
	        int sdkInt = Build.VERSION.SDK_INT; 
	        // The lock-screen option needs Lollipop (API 21), so on older systems it is removed.
	        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
	        	screen.removePreference(preference);
	        }
	        
	        preference = findPreference("show_temperature_in_status_bar");
	        preference.setTitle(Strings.get("Temperature in Status Bar"));
            preference.setSummary(Strings.get("Show temperature for \"Home\" location"));
	        //hide temperature in status bar for API < 16 and API >= 26
			if (sdkInt < Build.VERSION_CODES.JELLY_BEAN || sdkInt >= Build.VERSION_CODES.O) {
				screen.removePreference(preference);
			}

		    setupThemePreference();
	    }

        /**
         * Held as a CharSequence because findPreference takes a CharSequence key.
         */
        private static final CharSequence themeKey = "theme";

        private void setupThemePreference() {
            ListPreference listPreference = (ListPreference) findPreference(themeKey);
            listPreference.setTitle(Strings.get("Theme"));
            listPreference.setEntries(themeEntries());
            listPreference.setDialogTitle(Strings.get("Theme"));
            // Only the display labels are set here. "default" is the value used when nothing has
            // been stored yet.
            listPreference.setDefaultValue("default");
        }

        private CharSequence[] themeEntries() {
            return new CharSequence[] {
                    Strings.get("Default"),
                    Strings.get("Day"),
                    Strings.get("Night")
            };
        }

	    @Override
	    public void onStart() {
	        super.onStart();
	        
	        loadPreferences();
	    }
	    
	    @Override
	    public void onPause() {
	        savePreferences();
	        super.onPause();
	    }
	    
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only the theme list uses this listener. The listener runs before the new value is
            // stored, so the value is set explicitly first to make getEntry return the new label
            // for the summary. For example, picking the second item shows Day, and the choice is
            // then saved at once.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                listPreference.setValue((String) newValue);
                listPreference.setSummary(listPreference.getEntry());
                savePreferences();
            }
			return true;
		}
	    
	    private void loadPreferences() {
	        
             SwitchPreference preference;
	        
	        preference = (SwitchPreference)findPreference("show");
            boolean isChecked = NotificationSettings.isEnabled();
            preference.setChecked(isChecked);
	    	// Switches save through click listeners: the click callback runs after the switch has
	    	// toggled, so isChecked already holds the new state.
	    	preference.setOnPreferenceClickListener(this);
	    	// Sub-options start greyed out when notifications are off.
	    	setSubOptionsEnabled(isChecked);
	    	
	        preference = (SwitchPreference)findPreference("show_on_lock_screen");
	        if (preference != null) {
		        isChecked = NotificationSettings.isEnabledOnLockScreen();
		        preference.setChecked(isChecked);
		        preference.setOnPreferenceClickListener(this);
	        }

            preference = (SwitchPreference)findPreference("show_temperature_in_status_bar");
            if (preference != null) {
                isChecked = NotificationSettings.isTemperatureEnabled();
                preference.setChecked(isChecked);
                preference.setOnPreferenceClickListener(this);
            }
            
            preference = (SwitchPreference)findPreference("show_forecast");
            if (preference != null) {
                isChecked = NotificationSettings.isForecastEnabled();
                preference.setChecked(isChecked);
                preference.setOnPreferenceClickListener(this);
            }

			ListPreference listPreference = (ListPreference) findPreference(themeKey);
			if (listPreference != null) {
				String selectedValue = NotificationSettings.getTheme();
				listPreference.setValue(selectedValue);
				listPreference.setOnPreferenceChangeListener(this);
				listPreference.setSummary(listPreference.getEntry());
			}
	    }
	    
	    private void savePreferences() {
	    	Preference preference;
	        
	    	preference = findPreference("show");
            NotificationSettings.setEnabled(((SwitchPreference)preference).isChecked());
	        
	        preference = findPreference("show_on_lock_screen");
	        if (preference != null) {
	        	NotificationSettings.setEnabledOnLockScreen(((SwitchPreference)preference).isChecked());
	        }

            preference = findPreference("show_temperature_in_status_bar");
            if (preference != null) {
                NotificationSettings.setTemperatureEnabled(((SwitchPreference)preference).isChecked());
            }

            preference = findPreference("show_forecast");
            if (preference != null) {
                NotificationSettings.setForecastEnabled(((SwitchPreference)preference).isChecked());
            }

			ListPreference listPreference = (ListPreference) findPreference(themeKey);
			if (listPreference != null) {
				String theme = listPreference.getValue();
				// A null value, meaning nothing is selected or stored, leaves the saved theme
				// unchanged.
				if (theme != null) NotificationSettings.setTheme(theme);
			}

            Options.getMainInstance().apply();
	    }
	    
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Every click saves immediately, so a setting is stored even if the screen never
			// reaches onPause.
			if ("show".equalsIgnoreCase(preference.getKey())) {
				setSubOptionsEnabled(((SwitchPreference)preference).isChecked());
			}
			savePreferences();
			return true;
		}

		/**
		 * Disables the sub-options rather than removing them, so their values are kept and become
		 * editable again when the master switch is turned back on.
		 */
		private void setSubOptionsEnabled(boolean toEnable) {
			Preference preference;
			preference = findPreference("show_on_lock_screen");
			if (preference != null) {
				preference.setEnabled(toEnable);
			}

			preference = findPreference("show_forecast");
			if (preference != null) {
				preference.setEnabled(toEnable);
			}

            preference = findPreference("show_temperature_in_status_bar");
            if (preference != null) {
                preference.setEnabled(toEnable);
            }


		}

	}
}
