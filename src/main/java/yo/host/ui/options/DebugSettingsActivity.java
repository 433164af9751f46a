/*
 * Shows two debug switches, FPS counter and debug panel, in a preference fragment. onStart reads
 * the switch states from DebugOptions, and onPause writes them back and then applies the main
 * options instance, so edits are stored whenever the screen leaves the foreground.
 * SettingsActivity opens this screen from its debug entry, which it lists only while DebugOptions
 * is enabled.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;

import rs.lib.locale.Strings;

import yo.app.R;
import yo.host.model.options.DebugOptions;
import yo.host.model.options.Options;

public class DebugSettingsActivity extends BaseOptionsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new DebugSettingsFragment()).commit();
		
		setTitle(Strings.get("Debug"));
	}
	
	public static class DebugSettingsFragment extends BaseOptionsFragment {
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        addPreferencesFromResource(R.xml.debug_settings);
	        
	        initPreferences();
	    }
	    
		/**
		 * No setup is done here; the switches are defined entirely by the XML resource.
		 */
		private void initPreferences() {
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
	    
	    private void loadPreferences() {
	         SwitchPreference preference;
	        
	         // Both keys must exist in debug_settings as switches, because the casts and calls are
	         // not null-checked.
	         preference = (SwitchPreference)findPreference("fps_counter");
	         preference.setChecked(DebugOptions.isFpsCounterShown());
	         
	         preference = (SwitchPreference)findPreference("debug_panel");
	         preference.setChecked(DebugOptions.isPanelVisible());
	    }
	    
	    private void savePreferences() {
	    	SwitchPreference preference;

	        preference = (SwitchPreference)findPreference("fps_counter");
	        DebugOptions.setFpsCounterShown(preference.isChecked());
	    	
	    	 preference = (SwitchPreference)findPreference("debug_panel");
		     DebugOptions.setPanelVisible(preference.isChecked());
			 Options.getMainInstance().apply();
	    }
	}
}
