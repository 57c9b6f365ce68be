/*
 * Shows the settings screen. onCreate turns on the action bar's up arrow and sets the settings
 * title, then places the fragment from newFragment over the activity's content view. Choosing the
 * home item finishes the activity.
 */
package com.zentetor.sns;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.tedinega.zentetor.R;

public class SettingActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getText(R.string.action_settings));
		// Using replace rather than add keeps only one settings fragment in the content view when
		// onCreate runs again after the activity is recreated.
		getFragmentManager().beginTransaction().replace(android.R.id.content, newFragment()).commit();
	}

	/**
	 * Subclasses can override this to show a different PreferenceFragment, and onCreate calls it
	 * once per creation.
	 */
	protected PreferenceFragment newFragment() {
		return new SettingFragment();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
