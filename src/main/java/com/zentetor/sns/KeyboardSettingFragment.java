/*
 * Shows the preference screen from R.xml.keyboardsettings; PreferenceFragment saves its values to
 * the default SharedPreferences, the store GenericEditorActivity reads its keyboard flags from.
 */
package com.zentetor.sns;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;

import com.tedinega.zentetor.R;

public class KeyboardSettingFragment extends PreferenceFragment implements OnPreferenceChangeListener {
	CheckBoxPreference checkBoxPasscode;
	Preference changePCPref;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.keyboardsettings);
		
		
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object obj) {
		// Returning true accepts the new value.
		return true;
	}


}
