/*
 * Shows the profile held in Utils.currentView, with button actions chosen by the "type" intent
 * extra. In NORMAL mode the buttons open a chat or the user's story. In ADD and SEARCH modes the
 * first button adds the user to the XMPP roster and starts ContactService in SyncOne mode to store
 * the profile locally. If the shared connection is missing or not authenticated, nothing is added;
 * makeXMPPconnect reconnects and logs in in the background, and the user must tap again. msg
 * carries the background outcome to a toast.
 */
package com.zentetor.sns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zentetor.sns.helper.RoundedAvatarDrawable;
import com.zentetor.sns.helper.Utils;
import com.zentetor.sns.helper.Url;
import com.tedinega.zentetor.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class ContactViewActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private ActionBar actionBar;
	private UserProfile userObject;
	private XMPPConnection connection;
	private int type;
	/**
	 * Outcome text of makeXMPPconnect, where "OK" means no toast; returnRes shows whatever it
	 * holds.
	 */
	private String msg = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactview);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Defaults to NORMAL when the extra is missing.
		type = getIntent().getIntExtra("type", Utils.NORMAL);
		// The profile comes from the static Utils.currentView, not the intent, so it must be set
		// before this activity starts.
		userObject = Utils.currentView;
		actionBar.setTitle(userObject.textName);
		actionBar.setIcon(R.drawable.ic_action_social_person);
		
		TextView umsg = (TextView) findViewById(R.id.txtContactMessage);
		TextView uname = (TextView) findViewById(R.id.txtContactName);
		ImageView iv1 = (ImageView) findViewById(R.id.imgContactView);
		Button btnAdd = (Button) findViewById(R.id.btnContactView);
		Button btnBlock = (Button) findViewById(R.id.btnContactView2);
		
		// onClick routes the first button by this tag; any other type leaves both buttons as the
		// layout defines them, with no tag.
		if (Utils.NORMAL == type) {
			btnAdd.setTag("Normal");
			btnAdd.setText(getResources().getText(R.string.txt_chat));
			btnBlock.setText(getResources().getText(R.string.txt_Story));			
		}else if(Utils.ADD == type){
			btnAdd.setTag("Add");
			btnAdd.setText(getResources().getText(R.string.txt_Add));
			btnBlock.setText(getResources().getText(R.string.txt_Block));
		}else if(Utils.SEARCH == type){
			btnAdd.setText(getResources().getText(R.string.txt_Add));
			btnAdd.setTag("Search");
			// Search mode offers only the add action; the hidden button keeps its listener.
			btnBlock.setVisibility(View.INVISIBLE);
		}
		
		btnAdd.setOnClickListener(this);	
		btnBlock.setOnClickListener(this);
		
		Bitmap bm;
		// Falls back to the generic person icon when the profile has no avatar.
		if (userObject.avatar != null) {
			bm = userObject.avatar;
		} else {
			bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_action_social_person);
		}
		
		
		iv1.setImageDrawable(new RoundedAvatarDrawable(bm));
		umsg.setText(userObject.textMessage);
		uname.setText(CapitalF(userObject.textName));
	}
	
	/**
	 * Uppercases only the first character, for example "anna" gives "Anna"; null and "" come back
	 * unchanged.
	 */
	public String CapitalF(String str) {
		return (str != null && str.length() > 0) ? str.substring(0, 1).toUpperCase()+ str.substring(1) : str;
	}

	public void sendMessage() {		
		Intent intent = new Intent(this, ChatDetailActivity.class);
		intent.putExtra("_id", userObject.userID);
		startActivity(intent);
		// Finishing means Back from the chat does not return to this screen.
		finish();
	}
	
	public void addContact(){
		connection = Utils.getXMPPConnection();
		if(connection == null || !connection.isAuthenticated()) {
			Toast.makeText(this, "Connection with server is lost. Reconnecting... Please try again.", Toast.LENGTH_LONG).show();
			new makeXMPPconnect().execute();
		}else{
			Roster r = connection.getRoster();
			try {
				// The roster JID is userID, "@", then the connection's service name;
				// ContactService.userJID gets the same string, so SyncOne stores the row under the
				// matching JID.
				r.createEntry(userObject.userJID+"@"+connection.getServiceName(), userObject.textName,null);
				// Updates the shared view object so other screens see the contact as added.
				Utils.currentView.message = "Remove";
				ContactService.userJID = userObject.userJID+"@"+connection.getServiceName();
				// doStartService sets serviceType before startService, because onStartCommand
				// reads it at start.
				doStartService();
				} catch (XMPPException e) {
					Toast.makeText(this, "Failed to add the contact. Please try again.", Toast.LENGTH_LONG).show();
					// On failure the activity stays open so the user can retry.
					return;
				}
		    this.finish();
		}
	}

	/**
	 * Reuses or creates the shared connection, connects it, and logs in with the stored
	 * credentials; msg records the result for onPostExecute.
	 */
	class makeXMPPconnect extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			if (!msg.equals("OK")) {
				showToast(msg);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			msg = "OK";
			try {
				connection = Utils.getXMPPConnection();
				if (connection == null) {
					// 5222 is the standard XMPP client port; the service name is a fixed string.
					ConnectionConfiguration connConfig = new ConnectionConfiguration(Url.XmppHost, 5222, "5e4c17cc-b2c8-4d38-be7e-05554ef8fc37");
					connConfig.setSASLAuthenticationEnabled(true);
					connection = new XMPPConnection(connConfig);
				}
				if (!connection.isConnected()) {
					connection.connect();
					// The connection is saved in Utils only after a successful connect.
					Utils.setXMPPConnection(connection);
				}
			} catch (Exception ex) {
				msg = "Failed to connect to server. Please check your network connections.";
			}

			// Login is tried only when connected but not authenticated; with no stored JID the
			// task ends with msg still "OK", so no toast appears.
			if (connection.isConnected() && !connection.isAuthenticated()) {
				String str = Utils.getUserJID(ContactViewActivity.this);
				if (str == null)
					return null;
				try {
					// The listener is registered before login.
					Utils.setListener(ContactViewActivity.this);
					if (Utils.getRegType(ContactViewActivity.this) == 1) {
						connection.login(Utils.getUserJID(ContactViewActivity.this), Utils.getPassword(ContactViewActivity.this));
					} else {
						connection.login(Utils.getUserJID(ContactViewActivity.this), Utils.getPassword(ContactViewActivity.this));
					}
					// Announces available presence once logged in.
					Presence presence = new Presence(Presence.Type.available);
					connection.sendPacket(presence);
				} catch (XMPPException ex) {
					msg = "Failed to login to server. Please check your network connections.";
					// Disconnects after a failed login, so the next attempt starts a fresh
					// connect.
					connection.disconnect();
				}
			}
			return null;
		}
	}
	
	private Runnable returnRes = new Runnable() {
		public void run() {
			Toast.makeText(ContactViewActivity.this, msg, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Stores the text and posts returnRes to the UI thread to show it.
	 */
	private void showToast(String _msg) {
		msg = _msg;
		runOnUiThread(returnRes);
	}
	
	void doStartService(){
		ContactService.serviceType = ContactService.SyncOne;
		startService(new Intent(this, ContactService.class));
	    }
	
	/**
	 * Opens the user's story in a new task and closes this screen.
	 */
	public void ShowStory(){
		Intent intent = new Intent(this, UserStoryView.class);		
		intent.putExtra("userId", userObject.userJID);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Search-mode add; it takes the same steps as addContact.
	 */
	public void requestContact(){
		
		connection = Utils.getXMPPConnection();
		if(connection == null || !connection.isAuthenticated()) {
			Toast.makeText(this, "Connection with server is lost. Reconnecting... Please try again.", Toast.LENGTH_LONG).show();
			new makeXMPPconnect().execute();
		}else{
			Roster r = connection.getRoster();
			try {
				r.createEntry(userObject.userJID+"@"+connection.getServiceName(), userObject.textName,null);
				Utils.currentView.message = "Remove";
				ContactService.userJID = userObject.userJID+"@"+connection.getServiceName();
				doStartService();
				} catch (XMPPException e) {
					Toast.makeText(this, "Failed to add the contact. Please try again.", Toast.LENGTH_LONG).show();
					return;
				}
		    this.finish();
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btnContactView){
			if(v.getTag().equals("Normal")){
				sendMessage();
			}else if(v.getTag().equals("Add")){
				addContact();
			}else if(v.getTag().equals("Search")){
				requestContact();
			}
		}else if(v.getId()==R.id.btnContactView2){
			// The second button always opens the story, whatever its label says.
			ShowStory();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up in the action bar closes the activity.
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
