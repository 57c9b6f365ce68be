/*
 * Signs a user in with email and password against an XMPP server, then loads or creates their
 * profile over HTTP and stores it in Utils. onCreate builds one XMPPConnection that is reused
 * across attempts. The login button checks both fields and starts startLogin, whose background
 * step connects, logs in, announces availability and fetches the profile, setting pop to an error
 * code when a step fails. onPostExecute dismisses the progress dialog and runs returnRes, which
 * maps pop to a toast; pop 0 shows nothing. After an XMPP login with no stored GCM id, RegisterGCM
 * registers the device in a separate task and sends the id to the server.
 */
package com.zentetor.sns;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zentetor.sns.helper.CustomHttpClient;
import com.zentetor.sns.helper.Dlog;
import com.zentetor.sns.helper.Utils;
import com.zentetor.sns.helper.Url;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tedinega.zentetor.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;

public class LoginActivity extends SherlockFragmentActivity implements OnClickListener {

	EditText login_email,login_pwd;
	private XMPPConnection connection;	
	private GoogleCloudMessaging gcm;
    private CustomHttpClient httpClient;
    ActionBar actionBar;
    
	/**
	 * Outcome of the last attempt: 1 bad credentials, 2 profile request failed, 4 connect failed;
	 * reset to 0 at the start of each attempt.
	 */
	private int pop = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		actionBar=this.getSupportActionBar();
		actionBar.hide();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);	
		
		// Port 5222 is the standard XMPP client port; SASL authentication is turned on before the
		// connection is built from this configuration.
		ConnectionConfiguration connConfig = new ConnectionConfiguration(Url.XmppHost, 5222, "5e4c17cc-b2c8-4d38-be7e-05554ef8fc37");
		connConfig.setSASLAuthenticationEnabled(true);
		connection = new XMPPConnection(connConfig);
		httpClient =  new CustomHttpClient();
        
		login_email = ((EditText)findViewById(R.id.login_email));
		login_pwd = ((EditText)findViewById(R.id.login_password));
		
        Button btn = ((Button)findViewById(R.id.btn_login));
        btn.setOnClickListener(this);
        
        findViewById(R.id.txt_forget_password).setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/lostpassword.php"));
				startActivity(browserIntent);
			}
		});
            
       // Keeps the soft keyboard closed when the screen opens.
       getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);        
	}
		
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.btn_login){
		
			
			// Both fields are checked after trimming, so input made only of spaces counts as
			// empty.
			if(login_email.getText().toString().trim().length() == 0 || login_pwd.getText().toString().trim().length()==0)
				Toast.makeText(LoginActivity.this, "Please fill all the required fields", Toast.LENGTH_LONG).show();
		else	
			new startLogin().execute();
		}
	
	}
	
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {

			if (pop == 1) {
				// err
				Toast.makeText(LoginActivity.this, "Invalid Email or Password", Toast.LENGTH_LONG).show();
			} else if (pop == 2) {
				// err
				Toast.makeText(LoginActivity.this, "Can not process your request", Toast.LENGTH_LONG).show();
			} else if(pop == 3){
				// err
				Toast.makeText(LoginActivity.this, "Failed to login to server", Toast.LENGTH_LONG).show();
			} else if (pop == 4) {
				Toast.makeText(LoginActivity.this, "Failed to connect to server", Toast.LENGTH_LONG).show();
			}
		
		}
	    };
	    
  private class RegisterGCM extends AsyncTask<Void, Void, Void>{
	  
      @Override
	protected Void doInBackground(Void... params) {
          try {
         	Dlog.i("AG-SNS", "GCM - start registering");
          	   // The GoogleCloudMessaging instance is created once and kept in the field for later
          	   // attempts.
          	   if(gcm==null){
          		   gcm = GoogleCloudMessaging.getInstance(LoginActivity.this);
          	   }
          	   
          	   String regid = gcm.register("YOUR_GCM_SENDER_ID");
           	  
          	   Dlog.i("AG-SNS", "GCM - device registerd with reg id "+regid);
          	   // The id is saved before the server is told; if that post fails it is cleared
          	   // again, so the null check at the next login retries registration.
          	   Utils.setGCMRegID(regid, LoginActivity.this);
          	   ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
          	   postParameters.add(new BasicNameValuePair("userID", Utils.getUserJID(LoginActivity.this)));
          	   
          	   postParameters.add(new BasicNameValuePair("regID", regid));
          	   postParameters.add(new BasicNameValuePair("remark", "Android"));
          		try
          		{
        
          			new CustomHttpClient().executeHttpPost(Url.Server + Url.GCMUserReg, postParameters);
          		}
          		catch(Exception e)
          		{
          			Utils.setGCMRegID(null, LoginActivity.this);
          		}
          	   
            }catch (IOException ex) {
          	  
          	  // A failed register call also leaves no stored id, with the same retry effect.
          	  Utils.setGCMRegID(null, LoginActivity.this);
          	  Dlog.i("AG-SNS", "GCM - Error registering "+ex.getMessage());
            }

          return null;
      }
	}
  
  class startLogin extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Created and shown when the task object is built on the UI thread that calls new
	 * startLogin().
	 */
	ProgressDialog progress = ProgressDialog.show(LoginActivity.this, "Login", "Please wait while we process your request.");
	
		@Override
		protected void onPreExecute() {
			 progress.setCancelable(false);
			 progress.isIndeterminate();
		     progress.show();

		}
		
		@Override
		protected void onPostExecute(Void result)  {
			progress.dismiss();
			// returnRes reads pop, which the background step set before returning.
			runOnUiThread(returnRes); 
		}

    
		@Override
		protected Void doInBackground(Void... params) {

			pop = 0;
			// Both values are trimmed, so the password sent and stored excludes leading or
			// trailing spaces.
			String email = login_email.getText().toString().trim();
			String pwd = login_pwd.getText().toString().trim();

			try {
				// a session left by an attempt whose profile fetch failed ends first
				if (connection.isAuthenticated()) {
					connection.disconnect();
				}
		          if (!connection.isConnected()) {
		        	  
		        	    connection.connect();
		          }

			} catch (Exception ex) {
		          
				Dlog.e("AG-SNS", "Failed to connect to XMPP server" + ex.toString());
							
					pop = 4;
					return null;
		    }
			
		    try {
		          
		         
        	  // The XMPP user name is derived from the email by Utils.generateUserName; the same
        	  // value becomes the userID of the profile requests and the stored JID.
        	  connection.login(Utils.generateUserName(email), pwd);         	  

        	  Presence presence = new Presence(Presence.Type.available);
	          connection.sendPacket(presence);
	          // The logged-in connection is shared through Utils for use outside this screen.
	          Utils.setXMPPConnection(connection);

	          // Registration runs only when no id is stored and the device runs at least Android
	          // 2.2 (FROYO).
	          if(Utils.getGCMRegID(LoginActivity.this) == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){	    		
	     			new RegisterGCM().execute();  
	     			}    			
		    	
			} catch (XMPPException e) {
				Dlog.e("AG-SNS", "Failed to login to XMPP server" + e.toString());
				// Smack keeps the failed SASL state: a new attempt needs a new connection
				connection.disconnect();
				pop = 1;
			    return null;	
			}
	
            ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
             postParameters.add(new BasicNameValuePair("userID", Utils.generateUserName(email)));

            try
            {
            	// An empty response makes substring throw, and the catch below turns that into pop
            	// 2.
            	String res =  httpClient.executeHttpPost(Url.Server + Url.getUser, postParameters);

            	// a response starting with "0" means the user is not registered yet
            	if (res.substring(0, 1).equals("0"))
            	{
            		httpClient.executeHttpPost(Url.Server + Url.UserReg, postParameters);
            		// After registering, the profile is fetched again so the parse below works on
            		// the new user's data.
            		res =  httpClient.executeHttpPost(Url.Server + Url.getUser, postParameters);
            	}
            	JSONObject jObj = new JSONObject(res);       	
            	
            	// getString throws if StatusMsg, name or Phone is missing, which sends the attempt
            	// to pop 2 before any value is stored.
            	String statusMsg = jObj.getString("StatusMsg");
            	String fullname = jObj.getString("name");
            	String phone = jObj.getString("Phone");          	
            	
            	// The profile values are stored only after all three fields have been read from
            	// the response.
            	Utils.setUserJID(Utils.generateUserName(email), LoginActivity.this);
            	Utils.setEmail(email, LoginActivity.this);
            	Utils.setFullName(fullname, LoginActivity.this);
            	Utils.setStatusMsg(statusMsg, LoginActivity.this);
            	Utils.setPhone(phone, LoginActivity.this);
            	Utils.setRegType(2, LoginActivity.this);
            	Utils.setPassword(pwd, LoginActivity.this);
            	
	                // Closing the screen is the success signal; pop stays 0, so the toast runnable
	                // shows nothing.
	                finish();

            }
            catch (Exception e)
            {
            	Dlog.e("AG-SNS", e.toString());
            	pop = 2;
            }
            
            
			return null;

		}
	}
    }
