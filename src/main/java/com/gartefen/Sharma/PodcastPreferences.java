/*
 * A settings screen built from the podcast_prefs resource that shows the chosen entry of the
 * DEFAULT_PLAY_MODE list as its summary. A preference listener is registered in onResume and
 * removed in onPause, so list summaries update only while the screen is showing.
 * getDefaultPlayMode reads the same key from the default SharedPreferences for use by other code.
 */
package com.gartefen.Sharma;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity 
														 implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference playModePreference;
	
	/**
	 * The stored string must be a PlayMode name; STREAM is used when the key is absent.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (prefs != null) {
			playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		
		return playMode;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    addPreferencesFromResource(R.xml.podcast_prefs);

	    ActionBar actionBar = getSupportActionBar();
	    
	    if (actionBar != null) {
	    	ActionBarHelper.setDisplayOptions(actionBar, true, false);
	    	ActionBarHelper.setTitle(actionBar, 
			  					getString(R.string.app_name));
	    	actionBar.setHomeButtonEnabled(false);	    	
	    }
	    
	    // Looked up once here so onResume can set its summary each time the screen returns.
	    playModePreference = 
	    	(ListPreference)getPreferenceScreen().
	    					findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	protected void onResume() {
		super.onResume();
	    
	    // The summary shows the human-readable entry, not the stored value.
	    playModePreference.setSummary(playModePreference.getEntry().toString());
	   	    	  
	    // Set up a listener whenever a key changes            
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

	    if (prefs != null) {
	    		// Paired with the unregister in onPause, so no change callbacks arrive while the
	    		// screen is in the background.
	    		prefs.registerOnSharedPreferenceChangeListener(this);	   	    
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// findPreference returns null for keys not on this screen; null fails the instanceof test
		// below, so those changes are ignored.
		Preference pref = findPreference(key);
		
		if (pref instanceof ListPreference) {
		    ListPreference listPref = (ListPreference)pref;
		    
		    // Updates the summary of any list preference that changes, not only the play mode.
		    pref.setSummary(listPref.getEntry());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		ActivityTracker.activityStopped(this);
	}	
	
}
