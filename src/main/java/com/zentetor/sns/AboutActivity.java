package com.zentetor.sns;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.tedinega.zentetor.R;

public class AboutActivity extends SherlockFragmentActivity {
	private ActionBar actionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		// create UI, setup actionbar
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		// Without the up affordance the home item never reaches onOptionsItemSelected as
		// android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		actionBar.setTitle(getResources().getText(R.string.action_about));
		actionBar.setIcon(R.drawable.ic_launcher);

		// handle soft keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		TextView v = (TextView)findViewById(R.id.txtPrivacy);
		v.setText(Html.fromHtml("Copyright&copy;examplecorp <br><a href='http://www.examplecorp.example/privacy.html'>Terms & Privacy</a><br>admins@examplecorp.example"));
		// The link only responds to taps because of this movement method.
		v.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {        
		switch (item.getItemId()) {
		// Finishing returns to whichever activity opened this one.
		case android.R.id.home:
			finish();
			return true;			
		}		
		return super.onOptionsItemSelected(item);
	}	
}
