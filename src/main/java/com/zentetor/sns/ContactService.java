/*
 * Keeps the local profile table at DataProvider.CONTENT_URI_PROFILE in step with the server's user
 * records. Callers set the static serviceType, and userJID for a single contact, before starting
 * the service. onStartCommand keeps the application context in the static ctx, and SyncContact
 * picks a background task from serviceType. SyncOne fetches one profile, inserts it, sends the
 * server its clear and set requests, then stops the service. SyncAll upserts every user the server
 * lists as pending and then chains OneTimeSync, which rebuilds rows from the XMPP roster when
 * needed and stops the service.
 */
package com.zentetor.sns;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zentetor.sns.helper.CustomHttpClient;
import com.zentetor.sns.helper.Dlog;
import com.zentetor.sns.helper.Utils;
import com.zentetor.sns.helper.Url;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ContactService extends Service {

	/**
	 * Selects the task SyncContact runs; any value other than SyncALL or SyncOne starts no task,
	 * so nothing calls stopSelf.
	 */
	public static int serviceType = 0;
	public static final int SyncALL = 1;
	public static final int SyncOne = 2;
	/**
	 * Full JID of the contact SyncOne stores; its local part, from StringUtils.parseName, is the
	 * userID sent to the server.
	 */
	public static String userJID = "";
	private CustomHttpClient httpClient;
	/**
	 * Application context shared by all tasks for the content resolver and Utils preferences; set
	 * on the first start and kept across later starts.
	 */
	public static Context ctx = null;
	
	public void onCreate() {
		super.onCreate();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		 // A new client on each start; SyncAll and SyncOne use this field, while OneTimeSync
		 // creates its own.
		 httpClient = new CustomHttpClient();
		 if(ctx ==null){
			ctx = this.getApplicationContext(); 
		 }		 		 
		 // The constructor itself launches the chosen task, so the object is not kept.
		 new SyncContact();
		 return Service.START_NOT_STICKY;
	}

	public class MyBinder extends Binder {
		ContactService getService() {
			return ContactService.this;
		}
	}

	

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returning null means no client can bind, so MyBinder is never handed out here.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Rebuilds profile rows from the roster of the shared XMPP connection; it runs after SyncAll
	 * and does nothing if the connection is missing, disconnected or unauthenticated.
	 */
	class OneTimeSync extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPostExecute(Void result) {
			// Stops the service whether the sync ran or returned early.
			stopSelf();
		}

		@Override
		protected Void doInBackground(Void... arg0) {			
			XMPPConnection con = Utils.getXMPPConnection();
			if(con==null || !con.isConnected() || !con.isAuthenticated()){
				return null;
			}
			// For example, a stored flag of true with 5 profile rows and 6 roster entries is reset
			// to false, so all 6 entries are fetched again.
			boolean flag = Utils.getOneTimeSync(ctx);
			boolean errorOccur = false;
			CustomHttpClient httpClient = new CustomHttpClient();
			Roster r =  con.getRoster();
			Collection<RosterEntry> entries =  r.getEntries();
			// Sync again when the stored profiles no longer match the roster
			if(flag){
				Cursor res = ctx.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,new String[] { "_id"}, null,null, null);
				if(res.getCount()!= r.getEntries().size()){
					flag = false;
				}
				res.close();
			}
			if(!flag){
				for (RosterEntry entry : entries) {
					ContentValues newContact = new ContentValues(2);
					newContact.put("JID",entry.getUser());
					// bContain decides below whether the row is inserted or updated.
					boolean bContain = false;
					
					Cursor cur = ContactService.ctx.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,new String[] { "_id" }, "JID = ?",	new String[] { entry.getUser() }, null);
					if (cur.moveToFirst() && (cur.getCount() > 0)) {
						bContain = true;
					}
					cur.close();					
							
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("userID",StringUtils.parseName(entry.getUser())));
					
					try {						
						String result = httpClient.executeHttpPost(Url.Server + Url.getUser, nameValuePairs);
						// A "0" reply means the server has no such user; the entry is skipped
						// without marking an error.
						if(result.trim().equals("0")) continue;
						JSONObject jObj = new JSONObject(result);
						String statusMsg = jObj.getString("StatusMsg");				
						String Name = jObj.getString("name");
						String Pic = jObj.getString("Pic");
					    newContact.put("name",Name);
					    newContact.put("statusmsg",statusMsg);
						if(!Pic.isEmpty()){
							// The picture path is relative to Url.Server; a failed download or
							// conversion only leaves "pic" out, and the row is still saved.
							Bitmap bm = CustomHttpClient.downloadFile(Url.Server +Pic);
							if(bm!=null){
								try{
									newContact.put("pic",Utils.BmpToByte(bm));
								}catch(Exception ign){
								  }
							}
						}					    
					} catch (Exception ign) {
						// A failed fetch or parse skips writing this entry and keeps the one-time
						// flag unset, so the next run retries every entry.
						errorOccur = true;
						continue;
					}
					try{
					if(!bContain){
						ctx.getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE,	newContact);
						Dlog.i("AG-SNS","New Contact Added");
					}else{
						ContactService.ctx.getContentResolver().update(DataProvider.CONTENT_URI_PROFILE, newContact, "JID = ?", new String[]{entry.getUser()});
						Dlog.i("AG-SNS","Contact updated");
					}
					}catch (Exception eof){
						Log.i("AG-SNS","Error - "+eof.getMessage());
						errorOccur = true;
					}					
					// Observers are notified once per entry, including entries whose write failed.
					ContactService.ctx.getContentResolver().notifyChange(DataProvider.CONTENT_URI_PROFILE, null);
				}
				if(!errorOccur){
					// Stored only when every entry was fetched and written without an exception;
					// entries skipped on "0" do not count as errors.
					Utils.setOneTimeSync(true,ctx);
				}
			}						
			
			return null;
		}
	}
	
	
	class SyncContact {
		
		
		public SyncContact() {
			//SyncOne,SyncAll
			switch (serviceType) {
			case SyncOne:			
				new SyncOne().execute();
				break;
			case SyncALL:				
				new SyncAll().execute();
				break;
			default:
				break;
			}
		}

		/**
		 * Asks the server, keyed by this user's JID, which users are pending sync, then stores
		 * each one's profile.
		 */
		class SyncAll extends AsyncTask<Void, Void, Void> {

			@Override
			protected void onPostExecute(Void result) {
				// Runs even after a "0" reply or a failed request, so OneTimeSync always follows
				// and is what stops the service.
				new OneTimeSync().execute();		
			}
			
			@Override
			protected Void doInBackground(Void... arg0) {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("syncID", Utils.getUserJID(ctx)));
				try {						
					String result = httpClient.executeHttpPost(Url.Server + Url.Sync, nameValuePairs);  // Post				
					if (result.trim().equals("0")) {					
						return null;
					}else{
						JSONArray jArray = new JSONArray(result);	
						for(int i=0;i<jArray.length();i++){				
							 JSONObject json_data = jArray.getJSONObject(i);				
							 String idST = json_data.getString("userID");	
							 ArrayList<NameValuePair> np = new ArrayList<NameValuePair>();
							 np.add(new BasicNameValuePair("userID", idST));
							 ContentValues newContact = new ContentValues(2);  
							 // The row key is the userID, "@", then a fixed domain string, so
							 // "abc" gives "abc@" followed by that string.
							 String pJID = idST+"@"+"5e4c17cc-b2c8-4d38-be7e-05554ef8fc37";
							 newContact.put("JID",pJID);							 
							 try {
								String r = httpClient.executeHttpPost(Url.Server + Url.getUser, np);			
								// A "0" reply skips this user without sending the clear request.
								if(r.equals("0")) continue;
								JSONObject j = new JSONObject(r);
								String statusMsg = j.getString("StatusMsg");				
								String Name = j.getString("name");
								String Pic = j.getString("Pic");
								newContact.put("name",Name);
								newContact.put("statusmsg",statusMsg);
								if(!Pic.isEmpty()){
									Bitmap bm = CustomHttpClient.downloadFile(Url.Server +Pic);
									if(bm!=null){
										try{
											newContact.put("pic",Utils.BmpToByte(bm));
										}catch(Exception ign){
										  }
									}
								}
								// Upsert by JID: update when a row already exists, otherwise
								// insert.
								Cursor cur = ctx.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE,	new String[] { "_id" }, "JID = ?", new String[] { pJID }, null);
								if (cur.moveToFirst()) {
									ctx.getContentResolver().update(DataProvider.CONTENT_URI_PROFILE, newContact, "JID = ?",	new String[] { pJID });
								} else {
									ctx.getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE, newContact);
								}
								cur.close();								
								
								// The clear request reuses np, so it carries userID, syncID and
								// clearSync=true; it is sent only after the row is written, so an
								// earlier exception leaves the user pending for the next SyncAll.
								np.add(new BasicNameValuePair("syncID",Utils.getUserJID(ctx)));
								np.add(new BasicNameValuePair("clearSync","true"));
								httpClient.executeHttpPost(Url.Server + Url.getUser, np);
								
							}catch(Exception ign){
								
							}	
							 
						}	
						// A single notification after all users are processed.
						ctx.getContentResolver().notifyChange(DataProvider.CONTENT_URI_PROFILE, null);
						return null;
					}
				} catch (Exception ign) {	Log.i("AG-SNS", ign.toString());	}
				return null;
			}

		}

		/**
		 * Stores the contact named by userJID and updates its sync state on the server.
		 */
		class SyncOne extends AsyncTask<Void, Void, Void> {
						
			@Override
			protected void onPostExecute(Void result) {
				// Stops the service once the task ends.
				stopSelf();
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				// If the fetch fails or returns "0", the row below is still inserted with only the
				// JID.
				ContentValues newContact = new ContentValues(2);  
				newContact.put("JID",userJID);		
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("userID",StringUtils.parseName(userJID)));
				try {						
					String result = httpClient.executeHttpPost(Url.Server + Url.getUser, nameValuePairs);  // Post				
					if (!result.trim().equals("0")) {
						JSONObject j = new JSONObject(result);
						String statusMsg = j.getString("StatusMsg");				
						String Name = j.getString("name");
						String Pic = j.getString("Pic");
						Bitmap bm = CustomHttpClient.downloadFile(Url.Server +Pic);
						if(bm!=null){
							try{
								newContact.put("pic",Utils.BmpToByte(bm));
							}catch(Exception ign){
							      }
						}
						newContact.put("name",Name);
						newContact.put("statusmsg",statusMsg);
					}
				}catch(Exception ign){}		
				try{
					// This task always inserts and never checks for an existing row.
					ctx.getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE,	newContact);
					// Appended to the userID pair, so the clear request sends userID, syncID and
					// clearSync=true.
					nameValuePairs.add(new BasicNameValuePair("syncID",Utils.getUserJID(ctx)));
					nameValuePairs.add(new BasicNameValuePair("clearSync","true"));
					httpClient.executeHttpPost(Url.Server + Url.getUser, nameValuePairs);
					nameValuePairs.clear();
					// Refilled for setSync with the pair reversed: this user's JID as userID and
					// the contact's local part as syncID.
					nameValuePairs.add(new BasicNameValuePair("userID", Utils.getUserJID(ctx)));
					nameValuePairs.add(new BasicNameValuePair("syncID", StringUtils.parseName(userJID)));	
					httpClient.executeHttpPost(Url.Server + Url.setSync, nameValuePairs);
					// Reached only if the insert and both requests succeed; any exception skips
					// the notification.
					ctx.getContentResolver().notifyChange(DataProvider.CONTENT_URI_PROFILE, null);
					Dlog.i("AG-SNS","New Contact Added");
				}catch (Exception eof){

				}
				return null;
			}
		}
	}
}
