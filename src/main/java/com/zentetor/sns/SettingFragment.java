/*
 * Shows the preference screen from the preferences XML and plays the chosen sound once as a
 * preview whenever the ringtone list changes. The change listener passes the new value to
 * playSound, which releases any earlier MediaPlayer before it creates the next one.
 */
package com.zentetor.sns;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.tedinega.zentetor.R;

public class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{

	CheckBoxPreference checkBoxPasscode;
	Preference changePCPref;	
	private MediaPlayer player;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		ListPreference	listPref = (ListPreference) findPreference("listRingtone");
		listPref.setOnPreferenceChangeListener(this);
	}

	public void playSound(String soundPath){
		try {
			if (player != null) {
				player.release();
			}
			// The new list value is appended as the resource part of an android.resource URI under
			// the package name. Any exception, including one caused by create returning null, is
			// swallowed.
			player = MediaPlayer.create(getActivity(), Uri.parse("android.resource://com.zentetor.sns/"+soundPath));
			player.setLooping(false);
			player.start();
		} catch (Exception e) {
		}	
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(preference.getKey().equals("listRingtone")) {
			playSound((String) newValue);
		}
		
		// Returning true lets the preference store the new value.
		return true;
	}
	
}
