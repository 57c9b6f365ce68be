/*
 * Chat screen for one contact over an XMPP connection (Smack). onCreate reads the contact's name,
 * JID and picture from the DataProvider profile row given by the "_id" extra. It stores the JID in
 * the static Utils.curChatJID, which the send path and the fragment callbacks read, resets the
 * unread count and creates a Chat when a shared connection already exists. send() delivers text on
 * a background task, stores it as an outgoing message and, when the contact's state is offline,
 * asks the server for a push notification. Without a usable connection, makeXMPPconnect connects
 * and logs in, creates the chat and, when passed true, sends the pending text. onResume restores
 * curChatJID, while onPause and onDestroy clear it.
 */
package com.zentetor.sns;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zentetor.sns.helper.CustomHttpClient;
import com.zentetor.sns.helper.CustomKeyboard;
import com.zentetor.sns.helper.Dlog;
import com.zentetor.sns.helper.Utils;
import com.zentetor.sns.helper.Url;
import com.tedinega.zentetor.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class ChatDetailActivity extends SherlockFragmentActivity implements MessagesFragment.OnFragmentInteractionListener, View.OnClickListener{
	private ActionBar actionBar;
	private CustomKeyboard mCustomKeyboard;
	private XMPPConnection connection;
	private ChatManager chatManager;
	private Chat chat;
	private MessageListener messageListener;

	private String profileName;
	private String profileJID;
	private String profileId;
	private EditText msgEdit;
	private Button sendBtn;

	private Bitmap profilePic;
	private Bitmap buddyPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_detail);

		// dismiss the notification
		NotificationManager mManager_dismiss = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancel only removes a notification posted under this same id.
		mManager_dismiss.cancel(1238);

		// create UI, setup actionbar
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.ic_action_chat);

		// If Utils holds no connection, this starts makeXMPPconnect with false, meaning connect
		// and log in without sending.
		setConnection(Utils.getXMPPConnection());

		profileId = getIntent().getStringExtra("_id");
		profilePic = Utils.getProfilePicture(this);

		msgEdit = (EditText) findViewById(R.id.msg_edit);
		sendBtn = (Button) findViewById(R.id.send_btn);
		sendBtn.setOnClickListener(this);
		
		// When no row matches profileId, the name, JID and pictures stay null.
		Cursor c = getContentResolver().query(Uri.withAppendedPath(DataProvider.CONTENT_URI_PROFILE, profileId), null, null, null, null);
		if (c.moveToFirst()) {			
			profileName = c.getString(c.getColumnIndex("name"));
			
			Utils.curChatJID = c.getString(c.getColumnIndex("JID"));
			profileJID = Utils.curChatJID;

			actionBar.setTitle(profileName);
			
			// A state of 1 means online; any other value shows offline.
			if (Utils.retrieveState_mode(Utils.curChatJID) == 1) {
				actionBar.setSubtitle("online");					
			} else {
				actionBar.setSubtitle("offline");
			}

			// A missing blob leaves buddyPic null.
			byte[] imgbyte = c.getBlob(c.getColumnIndex("pic"));
			if (imgbyte != null) {
				Dlog.i("AG-SNS", "ChatDetail Activity - Image loaded from DB");
				buddyPic = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
			}
		}
		c.close();
		
		sendBtn.setEnabled(true);
		
		// With no connection yet, the chat is created later in makeXMPPconnect.doInBackground.
		if(connection != null){
			chatManager = connection.getChatManager();
			messageListener = new MyMessageListener();
			chat = chatManager.createChat(Utils.curChatJID, messageListener);
		}
		
		// clear the counter
		ContentValues values = new ContentValues(1);
		values.put("count", 0);
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI_PROFILE, profileId);
		getContentResolver().update(uri, values, null, null);

		//----------------------
		// Custom keyboard
		//----------------------
        boolean attach = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkboxChat", true);
        
        // handle soft keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mCustomKeyboard = null;
		if (attach) {
			// register caller's activity's EditView with Keyboard
		    mCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview);
		    mCustomKeyboard.registerEditText(R.id.msg_edit);
			mCustomKeyboard.hideCustomKeyboard();
		}
		
		// the notices account is read-only
		if(Utils.curChatJID.compareTo("adminagerignacom@5e4c17cc-b2c8-4d38-be7e-05554ef8fc37") == 0){
			actionBar.setSubtitle(getResources().getText(R.string.txt_Notices));
			RelativeLayout ly_box = (RelativeLayout) findViewById(R.id.ly_message_box);
			ly_box.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		if(mCustomKeyboard != null) {
		    if( mCustomKeyboard.isCustomKeyboardVisible() ) 
		    	mCustomKeyboard.hideCustomKeyboard(); 
		    else
		    	finish();
		}else
	    	finish();
	}
	
	private void setConnection(XMPPConnection _connection) {
		this.connection = _connection;
		if (connection == null) {
			new makeXMPPconnect().execute(false);			
		}
	}
	
	/**
	 * The text goes through the shared msg field, which returnRes reads on the UI thread, so this
	 * can be called from any thread.
	 */
	private void showToast(final String _msg) {
		msg = _msg;
		runOnUiThread(returnRes);
	} 
	
	/**
	 * Incoming messages are ignored here; the listener exists because createChat takes one.
	 */
	class MyMessageListener implements MessageListener {
		@Override
		public void processMessage(Chat chat, Message message) {
		}		
	}
	
	/**
	 * Connects, logs in and opens the chat on a background thread; a true argument also sends the
	 * current text of msgEdit.
	 */
	class makeXMPPconnect extends AsyncTask<Boolean, Void, Void> {
		protected void onPostExecute(Void result) {
			// Anything other than "OK" in msg is an error text set during doInBackground.
			if(!msg.equals("OK"))
				showToast(msg);
		} 

		protected Void doInBackground(Boolean... params) {
			ConnectionConfiguration connConfig;
			// Starts as "OK", and each failure below overwrites it with its own text.
			msg = "OK";
			
			try {
				connection = Utils.getXMPPConnection();
				
				if(connection == null){
					// Port 5222 is the standard XMPP client port.
					connConfig = new ConnectionConfiguration(Url.XmppHost, 5222, "5e4c17cc-b2c8-4d38-be7e-05554ef8fc37");
					connConfig.setSASLAuthenticationEnabled(true);
					connection  = new XMPPConnection(connConfig);
				}

				// A fresh connection is stored in Utils so other screens reuse it.
				if(!connection.isConnected()){
					connection.connect();
					Utils.setXMPPConnection(connection);
				}
			} catch (Exception e) {				
				msg = "Failed to connect to chat server. Please check your network connections.";
			}

			// Logs in only when connected, not yet authenticated and a user JID is stored.
			if (connection.isConnected() && !connection.isAuthenticated() && (Utils.getUserJID(ChatDetailActivity.this)!=null)) {
				try {
					Utils.setListener(ChatDetailActivity.this);
					if(Utils.getRegType(ChatDetailActivity.this) == 1)
						connection.login(Utils.getUserJID(ChatDetailActivity.this), Utils.getPassword(ChatDetailActivity.this));
					else 
						connection.login(Utils.getUserJID(ChatDetailActivity.this), Utils.getPassword(ChatDetailActivity.this));
					
					// Sending an available presence marks the user as online.
					Presence presence = new Presence(Presence.Type.available);
					connection.sendPacket(presence);
				} catch (XMPPException e) {
					msg = "Failed to login to server. Please check your network connections.";
					// Disconnecting makes the next check fail, so no chat is created after a
					// failed login.
					connection.disconnect();
				}
			}

			if (connection.isConnected() && connection.isAuthenticated()) {
				try {
					chatManager = connection.getChatManager();
					messageListener = new MyMessageListener();
					chat = chatManager.createChat(Utils.curChatJID, messageListener);
					
					// Only the send button's fallback passes true; setConnection passes false.
					if(params[0] != null && params[0]){ // Send message
						String _msg = msgEdit.getText().toString().trim();
						if(!_msg.isEmpty()){
							send(msgEdit.getText().toString());
							// The edit text is cleared on the UI thread, since views may only be
							// changed there.
							runOnUiThread(setEmptyMsgText);
						}
					}
				} catch (Exception e) {
					msg = "Failed to send chat message. Please check your network connections.";
					connection.disconnect();
				}
			}

			return null;
		}
	}

	/**
	 * Shared by makeXMPPconnect, showToast and returnRes to carry the text to show.
	 */
	String msg = "";
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(ChatDetailActivity.this, msg, Toast.LENGTH_LONG).show();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {        
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;			
		}		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_btn:
			// With a live connection and chat the text is sent directly; otherwise the reconnect
			// task is started with true so the text is sent after login.
			if(connection != null && connection.isConnected() && chat != null){
				String _msg = msgEdit.getText().toString().trim();
				if(!_msg.isEmpty()){
					// The subtitle is refreshed from the contact's latest state before each send.
					int status = Utils.retrieveState_mode(Utils.curChatJID);
					if (status == 1) { //online
						actionBar.setSubtitle("online");
					} else {
						actionBar.setSubtitle("offline");
					}
					
					send(msgEdit.getText().toString());
					// The box is cleared at once, while the send itself runs in the background.
					msgEdit.setText(null);
				}
			}else 
				new makeXMPPconnect().execute(true);
			break;			
		}		
	}

	@Override
	public String getProfileJID() {
		// Returns "" while the screen is paused, because onPause clears curChatJID.
		return Utils.curChatJID;
	}

	@Override
	public Bitmap getMyProfilePic() {
		return profilePic;
	}

	@Override
	public Bitmap getBuddyProfilePic() {
		return buddyPic;
	}

	private Runnable setEmptyMsgText = new Runnable() {
		@Override
		public void run() {
			msgEdit.setText(null);
		}		
	};

	/**
	 * Runs the send in the background; doInBackground returns "" on success or an error text, and
	 * onPostExecute shows only a non-empty result.
	 */
	private void send(final String txt) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				Dlog.i("AG-SNS", "Sending text [" + txt + "] to [" + Utils.curChatJID + "]");
				try {
					chat.sendMessage(txt);
					
					// update local repository
					ContentValues values = new ContentValues(2);
					// The stored type is the enum's ordinal, so reordering MessageType changes
					// what stored rows mean.
					values.put("type", DataProvider.MessageType.OUTGOING.ordinal());
					values.put("message", txt);
					values.put("receiverJID", Utils.curChatJID);
					values.put("senderJID", Utils.getUserJID(ChatDetailActivity.this));
					// The time is stored as a string of epoch milliseconds.
					values.put("time", String.valueOf(System.currentTimeMillis()));
					getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, values);
					
					// check the offline status and setup push notification
					int status = Utils.retrieveState_mode(Utils.curChatJID);
					// State 0 means offline, and only then is a push request sent.
					if (status == 0) { //offline
						CustomHttpClient httpClient = new CustomHttpClient();
							
						ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
						postParameters.add(new BasicNameValuePair("from_userID", Utils.getUserJID(ChatDetailActivity.this)));
						// extract userID from curChatJID
						postParameters.add(new BasicNameValuePair("to_userID", StringUtils.parseName(Utils.curChatJID)));
				            
				        try {
				            // Push failures are ignored; the message has already been sent and
				            // stored.
				            httpClient.executeHttpPost(Url.Server + Url.chatNotification, postParameters);
				        }            
				        catch(Exception e){}
					}
					
					Dlog.i("AG-SNS", "Msg sent");
				} catch (Exception e) {
					msg = "Message could not be sent";
				}
				
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				if (!TextUtils.isEmpty(msg))
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}
		}.execute(null, null, null);
	}

	@Override
	protected void onPause() {		
		// clear the counter
		ContentValues values = new ContentValues(1);
		values.put("count", 0);
		Uri uri = Uri.withAppendedPath(DataProvider.CONTENT_URI_PROFILE, profileId);
		getContentResolver().update(uri, values, null, null);
		// Cleared so that nothing treats this contact's chat as open while the screen is in the
		// background.
		Utils.curChatJID = "";
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Restores the JID that onPause cleared.
		Utils.curChatJID = profileJID;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Utils.curChatJID = "";
		super.onDestroy();
	}
}
