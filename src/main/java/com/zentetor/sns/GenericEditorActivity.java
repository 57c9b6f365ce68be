/*
 * Lets the user edit one text value (full name, status message or a story comment), chosen by the
 * requestCode intent extra. onCreate sets the title, label, length limit and keyboard preference
 * for that mode. The Save button goes through saveInfo, which either hands a comment back through
 * shared Utils fields or starts the saveAll task. saveAll posts the whole profile, name plus
 * status, to the server and stores the new value locally only after the post succeeds. It reports
 * back through the isOk and msg fields, which onPostExecute reads.
 */
package com.zentetor.sns;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zentetor.sns.helper.CustomHttpClient;
import com.zentetor.sns.helper.CustomKeyboard;
import com.zentetor.sns.helper.Utils;
import com.zentetor.sns.helper.Url;
import com.tedinega.zentetor.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GenericEditorActivity extends SherlockFragmentActivity implements OnClickListener {

	private EditText txtEdit;
	private TextView lblText;
	private Button btnSave,btnCancel;
	private ActionBar actionBar;
	/**
	 * Mode selector read from the intent; a value matching none of the three Utils codes leaves
	 * the editor with no length limit and makes Save do nothing.
	 */
	private int requestCode;
	private CustomKeyboard mCustomKeyboard;
	/**
	 * isOk and msg carry the outcome of saveAll from its background step to onPostExecute and to
	 * the toast runnable.
	 */
	private boolean isOk=false;
	private String msg="";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_editor);
		
		actionBar = getSupportActionBar();
		txtEdit=(EditText)findViewById(R.id.txtEdit);
		lblText=(TextView)findViewById(R.id.lblEditText);
		
		btnSave=(Button)findViewById(R.id.btnSave);
		btnCancel=(Button)findViewById(R.id.btnCancel);
		
		requestCode=this.getIntent().getIntExtra("requestCode", 0);
		// Starts as true, so the custom keyboard attaches unless the mode's preference reads
		// false.
		boolean attach=true;
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
		if(requestCode==Utils.editNameCode){
			actionBar.setTitle(getResources().getText(R.string.txt_my_profile));
			actionBar.setIcon(R.drawable.ic_action_social_person);
			lblText.setText(getString(R.string.txt_fullname));
			txtEdit.setText(Utils.getFullName(this));
			InputFilter[] FilterArray= new InputFilter[1];
			// Caps the name at 20 characters while typing; saveInfo separately requires at least 4
			// after trimming.
			FilterArray[0]=new InputFilter.LengthFilter(20);				
			txtEdit.setFilters(FilterArray);	
			
			attach=prefs.getBoolean("checkboxEverywhere", true);  			
		}
		else if(requestCode==Utils.editStatusCode){
			actionBar.setTitle(getResources().getText(R.string.txt_my_profile));
			actionBar.setIcon(R.drawable.ic_action_social_person);
			lblText.setText(getString(R.string.txt_Status));
			String st=Utils.getStatusMsg(this);
			// An empty or null stored status shows the hint instead of an empty text.
			if(st==null||st.length()==0)
				txtEdit.setHint(getString(R.string.txt_Status_hint));
			else txtEdit.setText(st);
			InputFilter[] FilterArray= new InputFilter[1];
			FilterArray[0]=new InputFilter.LengthFilter(60);				
			txtEdit.setFilters(FilterArray);	
			
			attach=prefs.getBoolean("checkboxEverywhere", true); 
		}
		else if(requestCode==Utils.editCommentCode){
			actionBar.setTitle(getResources().getText(R.string.txt_Comments));
			actionBar.setIcon(R.drawable.ic_action_comment);	
			lblText.setText(getString(R.string.txt_Comments_brife));
			txtEdit.setHint(getString(R.string.txt_Comments));
			InputFilter[] FilterArray= new InputFilter[1];
			FilterArray[0]=new InputFilter.LengthFilter(120);				
			txtEdit.setFilters(FilterArray);	
			// Cleared on open, so cancelling (which never writes it) leaves it empty.
			Utils.pendingComment="";
	
			// Comments use their own preference key, while name and status share
			// checkboxEverywhere.
			attach=prefs.getBoolean("checkboxComment", true);
		}
		
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		btnSave.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		// Keeps the system soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mCustomKeyboard=null;
		// attach the custom keyboard only when enabled in the preferences
		if(attach)
		{
			mCustomKeyboard= new CustomKeyboard(this, R.id.keyboardview);
			mCustomKeyboard.registerEditText(R.id.txtEdit);
			// Starts hidden, so the screen opens with neither keyboard showing.
			mCustomKeyboard.hideCustomKeyboard();
		}
	}
	
	/**
	 * Back first closes a visible custom keyboard, and only a second press leaves the screen; with
	 * no custom keyboard it leaves at once.
	 */
	@Override
	public void onBackPressed() {
		// Check if the keyboard is open
		if(mCustomKeyboard!=null){
			if (mCustomKeyboard.isCustomKeyboardVisible()) {
		// Hide the keyboard
				mCustomKeyboard.hideCustomKeyboard(); }
			else {
				finish();
			}
		}
		else
		{
			finish();
			}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.btnSave){
			saveInfo();
		}
		else if (v.getId()==R.id.btnCancel){
			finish();
		}
	}
	private void saveInfo() {
		if(requestCode==Utils.editNameCode){
			// The trimmed text must be at least 4 characters: "  Abe " trims to "Abe", length 3,
			// so a toast appears and nothing is sent.
			if(txtEdit.getText().toString().trim().length()<4){
				Toast.makeText(this, "Name must be a minimum length of 4 or more.", Toast.LENGTH_LONG).show();
			}
			else{				
				 new saveAll().execute(txtEdit.getText().toString().trim());
			}
		}
		else if(requestCode==Utils.editStatusCode){
			new saveAll().execute(txtEdit.getText().toString().trim());
		}
		else if(requestCode==Utils.editCommentCode){
			// Comments are not posted here; the trimmed text goes into both shared Utils fields
			// and the screen closes without setting a result.
			Utils.pendingComment=txtEdit.getText().toString().trim();
			Utils.AmharicTextEditText=txtEdit.getText().toString().trim();
			finish();
		}
	}
	/**
	 * Reads msg only when it runs, so showToast sets the field before posting this runnable.
	 */
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {			
						
				Toast.makeText(GenericEditorActivity.this, msg, Toast.LENGTH_LONG).show();
		
		}
	    };
	    private void showToast(String _msg){
			msg=_msg;
			runOnUiThread(returnRes);
		}
	class saveAll extends AsyncTask<String, Void, Void> {
			
		
		/**
		 * The dialog is created and shown when the task object is constructed, before execute;
		 * onPreExecute then makes it non-cancelable.
		 */
		ProgressDialog progress = ProgressDialog.show(GenericEditorActivity.this, "", "Please wait while we process your request.");
		
		@Override
		protected void onPreExecute() {
			 progress.setCancelable(false);
			 progress.isIndeterminate();
		     progress.show();
		}
		 
		@Override
		protected void onPostExecute(Void result){
				
			progress.dismiss();	
			// On failure the screen stays open with the typed text so the user can retry; on
			// success the caller gets RESULT_OK.
			if(!isOk)
			{
				showToast(msg);
				
			}
			else{
				setResult(Activity.RESULT_OK);
				finish();
			}
			
		}
	
		@Override
		protected Void doInBackground(String... params) {
			// Assumes success; only an exception from the post or the local store flips it back.
			isOk=true;
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	    	postParameters.add(new BasicNameValuePair("image", "NOCHANGE"));
	    	postParameters.add(new BasicNameValuePair("userId",  Utils.getUserJID(GenericEditorActivity.this)));
	    	// The server gets both name and status each time: the edited one from params[0], the
	    	// other from the current local value.
	    	if(requestCode==Utils.editStatusCode){
		    	postParameters.add(new BasicNameValuePair("userName",  Utils.getFullName(GenericEditorActivity.this)));
		    	postParameters.add(new BasicNameValuePair("message",  params[0]));
	    	 }
	    	else if(requestCode==Utils.editNameCode){
		    	postParameters.add(new BasicNameValuePair("userName",  params[0]));
		    	postParameters.add(new BasicNameValuePair("message",  Utils.getStatusMsg(GenericEditorActivity.this)));
	    	}
	    	CustomHttpClient httpClient=new CustomHttpClient();
	    	try {
				httpClient.executeHttpPost(Url.Server + Url.Profile, postParameters);
				
	    		// Local values change only after the post returns without throwing, so a failed
	    		// save leaves them as they were.
	    		if(requestCode==Utils.editNameCode){
			    		Utils.setFullName(params[0], GenericEditorActivity.this);
		
			    }
			    else if(requestCode==Utils.editStatusCode){
			    		Utils.setStatusMsg(params[0], GenericEditorActivity.this);

				}
				
			} catch (Exception e) {
				isOk=false;
				msg="Error during saving data. Please check your network connection and try again.";				
			}
			return null;
		}    		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	           
	    case android.R.id.home:
	        finish();  
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
}
