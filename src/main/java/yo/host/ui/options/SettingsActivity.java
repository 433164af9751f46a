/*
 * Main settings screen: SettingsActivity hosts SettingsFragment under a fixed tag and routes
 * activity results to it. onCreate inflates the XML and sets localized titles. onResume attaches
 * click listeners and shows or hides entries by version, store, system level and debug flag, then
 * loads the parallax, full-screen and sound values; onPause saves them and applies the main
 * options instance. A click either opens a sub-screen or finishes with a result code. Results from
 * the advanced and daydream screens are forwarded to this screen's own caller, so the caller that
 * started settings receives those codes.
 */
package yo.host.ui.options;

import rs.lib.AppHost;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceScreen;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.locale.Strings;
import rs.lib.util.IntentUtil;

import yo.app.R;
import yo.app.UnitsFormatter;
import yo.daydream.DreamSettingsActivityForApp;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.StoreConfig;
import yo.host.model.options.DebugOptions;
import yo.host.model.options.GeneralPrefs;
import yo.host.model.options.Options;
import yo.host.model.options.SoundPrefs;
import yo.host.ui.alarm.AlarmListActivity;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends BaseOptionsActivity {
	
	/**
	 * Tag used to find the fragment again in onActivityResult.
	 */
	private static String fragmentTag = "mainFragment";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment(), fragmentTag).commit();
		
		// If the lookup returns exactly the English key, the title shows Settings instead; any
		// other translation is used as is.
		String caption = Strings.get("Options");
		if (caption.equals("Options")) {
			caption = "Settings";
		}
		setTitle(caption);
		
		// Volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		// keep only the lower 16 bits, the request code the fragment started with
		int activityRequestCode = requestCode & 0xffff;
		// Example: with fragment index 0, a fragment request 1 arrives as 0x10001, and masking
		// leaves 1, the value SettingsFragment's switch expects. This override does not call
		// super, so this is the only path results take to the fragment.
		fragment.onActivityResult(activityRequestCode, resultCode, data);
	}
	
	public static class SettingsFragment extends BaseOptionsFragment {
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

			{
				// Sends one analytics screen view each time the fragment is created.
				Tracker tracker = AppHost.getInstance().tracker;
				tracker.setScreenName("Settings");
				tracker.send(new HitBuilders.AppViewBuilder().build());
			}
            
	        addPreferencesFromResource(R.xml.settings);
	        PreferenceScreen screen = (PreferenceScreen) findPreference("root");
	         
	        Preference preference;

			preference = findPreference("get_full_version");
			preference.setTitle(Strings.get("Get Full Version"));
			String summary = "No advertising";
			// Strings.find returns null for a key without a translation. The short text is used
			// when it is translated; otherwise the longer text is used if it is translated; if
			// neither is, the short English key is shown.
			if (Strings.find(summary) == null) {
				summary = "No ads, no limitations, all landscapes available";
				if (Strings.find(summary) == null) summary = "No advertising";
			}
			preference.setSummary(Strings.get(summary));
			
			preference = findPreference("units");
	        preference.setTitle(Strings.get("Units"));

	        preference = findPreference("notification");
	        preference.setTitle(Strings.get("Notification"));
            preference.setSummary(Strings.get("Temperature in Status Bar"));

	        preference = findPreference("alarm_clock");
	        preference.setTitle(Strings.get("Alarm Clock"));
	        preference.setSummary(Strings.get("Wake up with YoWindow"));

	        preference = findPreference("sound");
	        preference.setTitle(Strings.get("Sound"));

	        preference = findPreference("view");
	        preference.setTitle(Strings.get("View"));
	        
			preference = findPreference("parallax_effect");
	        preference.setTitle(Strings.get("Parallax effect"));
	        preference.setSummary(Strings.get("An illusion of 3D space when you tilt the device"));

			preference = findPreference("full_screen");
			if (preference != null)
				preference.setTitle(Strings.get("Full Screen"));
	        
	        preference = findPreference("wallpaper");
	        // The platform name is prefixed as plain text; only the word Wallpaper is localized.
	        preference.setTitle("Android " + Strings.get("Wallpaper"));
	        
	        preference = findPreference("dream");
	        preference.setTitle(Strings.get("Daydream"));

	        preference = findPreference("more");
	        preference.setTitle(Strings.get("More"));
	        
	        preference = findPreference("advanced");
	        preference.setTitle(Strings.get("Advanced"));

			preference = findPreference("about");
	        preference.setTitle(Strings.get("About"));
			
			preference = findPreference("widgets");
	        preference.setTitle(Strings.get("Widgets"));
	    }
	    
		@Override
		public boolean onPreferenceClick(Preference preference) {
			boolean handled = true;
			
			String key = preference.getKey();
			
			if ("get_full_version".equalsIgnoreCase(key)) {
				// Result 1 hands the request for the full version back to the caller.
				getActivity().setResult(1);
				getActivity().finish();
			}
			else if ("units".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), UnitsSettingsActivity.class);
		    	intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
			}
			else if ("notification".equalsIgnoreCase(key)) {
			   	Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
		    	intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
			}
            else if ("alarm_clock".equalsIgnoreCase(key)) {
                AlarmListActivity.start(getActivity());
            }
            else if ("wallpaper".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
				intent.putExtra("inApp", true);
		    	intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
			}
			else if ("widgets".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), WidgetSettingsActivity.class);
				startActivity(intent);
			}
            else if ("dream".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), DreamSettingsActivityForApp.class);
                intent.putExtra("inApp", true);
		    	intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The daydream screen starts only if some activity resolves the intent. Otherwise
                // the click does nothing but is still reported as handled.
                if (IntentUtil.canResolve(getActivity(), intent)) {
					startActivityForResult(intent, 2);
                }
            }
			else if ("debug".equalsIgnoreCase(key)) {
			   	Intent intent = new Intent(getActivity(), DebugSettingsActivity.class);
		    	intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
			}
            else if ("about".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if ("advanced".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AdvancedActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 marks results coming from AdvancedActivity; onActivityResult
                // checks for it.
                startActivityForResult(intent, 1);
            }
            else {
				handled = false;
			}
			
			return handled;
		}

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Request 1 forwards result 3, 4 or 5 from the advanced screen, and request 2 forwards
            // result 6 from the daydream screen. Any other code, including a cancel, keeps this
            // screen open.
            switch (requestCode) {
                case 1:
                    if (resultCode == 3 ||
                            resultCode == 4 ||
                            resultCode == 5) {
                        getActivity().setResult(resultCode);
                        getActivity().finish();
                    }
                    break;
                case 2:
                    if (resultCode == 6) {
                        getActivity().setResult(6);
                        getActivity().finish();
                    }
                    break;
            }
        }

	    @Override
	    public void onResume() {
	        // Listeners and visibility are set on every resume rather than once, so the entries
	        // follow state that may change while the user is away, such as the free-version flag
	        // or the debug flag toggled from the about page.
	        super.onResume();
	        
	        PreferenceScreen screen = (PreferenceScreen) findPreference("root");
	        Preference preference;
	        
			preference = findPreference("get_full_version");
			if (Host.getInstance().getHostModel().getHostState().isFreeVersion()) {
				preference.setOnPreferenceClickListener(this);
			}
			else {
				// In the full version the purchase entry is removed. The null check covers later
				// resumes, when the entry has already been removed.
				if (preference != null) {
					screen.removePreference(preference);
				}
			}
			
			preference = findPreference("units");
			preference.setOnPreferenceClickListener(this);
			// The summary is refreshed on resume so it shows changes made in the units screen.
			preference.setSummary(UnitsFormatter.getSummary());
			
			preference = findPreference("notification");
			preference.setOnPreferenceClickListener(this);

			preference = findPreference("alarm_clock");
			if (preference != null)
				preference.setOnPreferenceClickListener(this);

			preference = findPreference("full_screen");

			PreferenceCategory androidCategory = (PreferenceCategory) screen.findPreference("android");

			preference = findPreference("wallpaper");
			if (preference != null) {
				// When the store configuration is AMAZON, the wallpaper entry is removed from the
				// android category.
				if (StoreConfig.store == HostModel.Store.AMAZON) {
					androidCategory.removePreference(preference);
				}
				else {
					preference.setOnPreferenceClickListener(this);
				}
			}
	        
	        // Daydream needs API 18 (JELLY_BEAN_MR2); on older systems the entry is removed.
	        boolean supportsDaydream = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	        preference = findPreference("dream");
	        if (supportsDaydream) {
		        preference.setOnPreferenceClickListener(this);
        	}
	        else if (preference != null) {
				androidCategory.removePreference(preference);
	        }

	        preference = findPreference("advanced");
	        preference.setOnPreferenceClickListener(this);
	        
	        PreferenceCategory moreCategory = (PreferenceCategory) findPreference("more");
	        // The debug entry is looked up only on the first resume. Once it is removed from its
	        // category it can no longer be found, so the cached reference is what lets a later
	        // resume add it back when the debug flag turns on.
	        if (debugPreference == null) {
				debugPreference = screen.findPreference("debug");
			}
			debugPreference.setOnPreferenceClickListener(this);
			if (DebugOptions.isEnabled()) {
				moreCategory.addPreference(debugPreference);
			}
			else {
				moreCategory.removePreference(debugPreference);
			}

			preference = findPreference("about");
			preference.setOnPreferenceClickListener(this);
			
			preference = findPreference("widgets");
			preference.setOnPreferenceClickListener(this);

	        loadPreferences();
	    }

		/**
		 * Holds the debug entry across removal and re-adding; it is null until the first onResume.
		 */
		private Preference debugPreference;

	    @Override
	    public void onPause() {
	        super.onPause();
	        
	        savePreferences();
	    }
	    
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
			return true;
		}
	    
	    private void loadPreferences() {
	         SwitchPreference switchPreference;
	        
	        switchPreference = (SwitchPreference)findPreference("parallax_effect");
			switchPreference.setChecked(GeneralPrefs.isParallaxEnabled());
							 
	        switchPreference = (SwitchPreference)findPreference("full_screen");
	        if (switchPreference != null) {
				switchPreference.setChecked(GeneralPrefs.isFullScreen());
			}
	        
	        SoundPreference soundPreference = (SoundPreference)findPreference("sound");
	        float soundVolume = SoundPrefs.getVolume();
	        // Volume is stored as a fraction from 0 to 1 and shown as a whole percent. The cast
	        // truncates, so 0.756 becomes 75.
	        int percentage = (int)(soundVolume * 100);
	        soundPreference.setVolumePercent(percentage);
	    }
	    
	    private void savePreferences() {
			SwitchPreference switchPreference;
	        
	        switchPreference = (SwitchPreference)findPreference("parallax_effect");
	        GeneralPrefs.setParallaxEnabled(switchPreference.isChecked());
	        
	        switchPreference = (SwitchPreference)findPreference("full_screen");
	        if (switchPreference != null) {
				GeneralPrefs.setFullScreen(switchPreference.isChecked());
			}
	        
	        SoundPreference soundPreference = (SoundPreference)findPreference("sound");
	        // Inverse conversion: 75 percent is stored as 0.75.
	        float soundVolume = (float)soundPreference.getVolumePercent() / 100.0f;
	        SoundPrefs.setVolume(soundVolume);
	        soundPreference.release();

			// Applies the main options instance after all three values have been written.
			Options.getMainInstance().apply();
	    }
	}
}
