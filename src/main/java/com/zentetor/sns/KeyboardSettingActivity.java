package com.zentetor.sns;

import android.preference.PreferenceFragment;

// the keyboard settings, opened by CustomKeyboard's settings key
public class KeyboardSettingActivity extends SettingActivity {

	@Override
	protected PreferenceFragment newFragment() {
		return new KeyboardSettingFragment();
	}
}
