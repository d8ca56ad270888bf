/*
 * Settings screen whose values are stored in VisuDatabase, while the preference widgets read the
 * default SharedPreferences. onCreate copies the stored record's four enum ordinals into
 * SharedPreferences as strings, so both fragments' ListPreferences show the stored choices. A
 * change reaches onSharedPreferenceChanged, which parses the string back into an index of the
 * matching PlayerSettings enum, saves the record and recreates the activity. The preference keys,
 * the order of the array entries and the order of each enum must agree for these index mappings to
 * hold.
 */
package de.garlevan.mbplayer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import app.joystick.PlayerSettings;
import app.model.SettingsRecord;
import app.model.VisuDatabase;

import java.util.List;

public class SettingsActivity extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener{
    private VisuDatabase settingsStore;

    /**
     * Display page whose summaries come from string arrays indexed by the stored enum ordinals, so
     * each array needs at least as many entries as its enum.
     */
    public static class SettingsDarstellungFragment extends PreferenceFragment{
    	private VisuDatabase settingsStore;
        
        private void updateDisplaySummaries(){
        	if (settingsStore != null) {
        		SettingsRecord settings = settingsStore.getSettings();
        		if (settings != null) {
        			ListPreference listPref = (ListPreference) findPreference("blickwinkel_preference");
        			if (listPref != null) {
        				String[] blickwinkelValues = getResources().getStringArray(R.array.blickwinkel_array);
        				listPref.setSummary(blickwinkelValues[settings.viewAngle.ordinal()]);
        			}
        			listPref = (ListPreference) findPreference("augenhoehe_preference");
        			if (listPref != null) {
        				String[] augenhoeheValues = getResources().getStringArray(R.array.augenhoehe_array);
        				listPref.setSummary(augenhoeheValues[settings.eyeHeight.ordinal()]);
        			}
        			listPref = (ListPreference) findPreference("neigung_preference");
        			if (listPref != null) {
        				String[] neigungValues = getResources().getStringArray(R.array.neigung_array);
        				listPref.setSummary(neigungValues[settings.headTilt.ordinal()]);
        			}
        		}
        	}
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.layout.settings_fragment1);
            
            settingsStore = new VisuDatabase(this.getActivity());
            
            updateDisplaySummaries();
        }
        
    }
    
    
    /**
     * Navigation page whose summary is indexed by the preference's own saved value rather than by
     * the database record; the activity's onCreate copies that value from the record.
     */
    @SuppressWarnings("deprecation")
    public static class SettingsNavigationFragment extends PreferenceFragment{
    	private VisuDatabase settingsStore;
        
        private void updateNavigationSummary(){
        	if (settingsStore != null) {
        		SettingsRecord settings = settingsStore.getSettings();
        		if (settings != null) {
        			ListPreference listPref = (ListPreference) findPreference("geschwindigkeit_preference");
        			if (listPref != null) {
        				String[] navigationValues = getResources().getStringArray(R.array.geschwindigkeit_array);
        				listPref.setSummary(navigationValues[Integer.parseInt(listPref.getValue())]);
        			}
        		}
        	}
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.layout.settings_fragment2);
            
            settingsStore = new VisuDatabase(this.getActivity());
            updateNavigationSummary();
        }
        
    }
    
	
	private void refreshSummaries(){
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.einstellungen);
        settingsStore = new VisuDatabase(this);
        // The ordinals are written as strings because ListPreference values are strings, and
        // commit() writes them synchronously, before any fragment reads these keys.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        SettingsRecord settings = settingsStore.getSettings();
        if (settings != null){
        	editor.putString("blickwinkel_preference", String.valueOf(settings.viewAngle.ordinal()));
        	editor.putString("augenhoehe_preference", String.valueOf(settings.eyeHeight.ordinal()));
        	editor.putString("neigung_preference", String.valueOf(settings.headTilt.ordinal()));
        	editor.putString("geschwindigkeit_preference", String.valueOf(settings.navigationSpeed.ordinal()));
        }
        editor.commit();
        refreshSummaries();
        // Registering after the writes keeps the copy above from reaching
        // onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // recreate() destroys this instance; only the new one may hear the next change.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
      // Only this class's two fragments may be loaded from the headers; any other name is refused.
      return (SettingsDarstellungFragment.class.getName().equals(fragmentName)||SettingsNavigationFragment.class.getName().equals(fragmentName));
    }
    
    @Override
    public void onBuildHeaders(List<Header> target) {
         loadHeadersFromResource(R.layout.settings_activity, target);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (settingsStore != null) {
    		SettingsRecord settings = settingsStore.getSettings();
    		if (settings != null) {
    			if (key.compareTo("augenhoehe_preference") == 0){
    				settings.eyeHeight = PlayerSettings.EyeHeight.values()[Integer.parseInt(sharedPreferences.getString("augenhoehe_preference", null))];
    			}
    			if (key.compareTo("blickwinkel_preference") == 0){
    				settings.viewAngle = PlayerSettings.ViewAngle.values()[Integer.parseInt(sharedPreferences.getString("blickwinkel_preference", null))];
    			}
    			if (key.compareTo("neigung_preference") == 0){
    				settings.headTilt = PlayerSettings.HeadTilt.values()[Integer.parseInt(sharedPreferences.getString("neigung_preference", null))];
    			}
    			if (key.compareTo("geschwindigkeit_preference") == 0){
    				settings.navigationSpeed = PlayerSettings.NavigationSpeed.values()[Integer.parseInt(sharedPreferences.getString("geschwindigkeit_preference", null))];
    			}
    			settingsStore.updateSettings(settings);
    		    refreshSummaries();
                recreate();
    		}
    	}
	}

}
