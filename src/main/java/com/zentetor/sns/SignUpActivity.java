/*
 * Registers a new user. Name, email, password and phone are checked on the UI thread; a background
 * task then creates an XMPP account, logs in to add a fixed roster contact, and reports the user
 * id and phone to the app server before storing the details locally and closing. At startup
 * another background task fills the dialing-code field from the SIM country, or from geo-IP web
 * lookups, mapped through the CountryCodes resource. Feedback runs through the shared pop field:
 * each step sets a message code, and returnRes, posted to the UI thread, shows the matching toast.
 */
package com.zentetor.sns;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zentetor.sns.helper.CustomHttpClient;
import com.zentetor.sns.helper.Dlog;
import com.zentetor.sns.helper.Utils;
import com.zentetor.sns.helper.Url;
import com.tedinega.zentetor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONArray;
import org.json.JSONObject;

public class SignUpActivity extends SherlockFragmentActivity implements View.OnClickListener {

	
	EditText reg_fullname, reg_email,reg_pwd,reg_phone,reg_phone_code;
	private CustomHttpClient httpClient;
	private XMPPConnection connection;
	ActionBar actionBar; 
	Spinner spinner;
	/**
	 * Message code read by returnRes: 0 shows nothing, 1 to 7 select the toasts listed there.
	 */
	private int pop=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		actionBar = getSupportActionBar();
		actionBar.hide();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// The connection is only configured here; registerUser connects it on demand, on the
		// standard XMPP client port.
		ConnectionConfiguration connConfig = new ConnectionConfiguration(Url.XmppHost, 5222, "5e4c17cc-b2c8-4d38-be7e-05554ef8fc37");
		connConfig.setSASLAuthenticationEnabled(true);
		connection = new XMPPConnection(connConfig);
		httpClient = new CustomHttpClient();
		
		
		reg_fullname = (EditText)findViewById(R.id.reg_fullname);
		reg_email = (EditText)findViewById(R.id.reg_email);
		reg_pwd= (EditText)findViewById(R.id.reg_password);
		reg_phone = (EditText)findViewById(R.id.reg_phone);
		reg_phone_code = (EditText)findViewById(R.id.reg_phone_code);
		spinner=(Spinner)findViewById(R.id.spnCountryCode);
		// the country code may need network lookups: not on the main thread
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return GetCountryCode();
			}

			@Override
			protected void onPostExecute(String code) {
				reg_phone_code.setText(code);
			}
		}.execute();
		Button regbtn=(Button)findViewById(R.id.btnRegister);
		regbtn.setOnClickListener(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	private String GetCountryCode() {

		// Try to get country code from TelephonyManager service
		String CountryZipCode = "";
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM country comes as a two-letter ISO code and is upper-cased to match the
		// CountryCodes entries, e.g. "us" becomes "US".
		String CountryID = manager.getSimCountryIso().toUpperCase();
		int i;
		if (CountryID.trim().length() <= 0) { // If empty then get country code from IP
			// Tries lookup services 0, 1 and 2 in order and stops at the first that yields a
			// country code; service 2 sets only the IP, so it never ends the loop early.
			for(i=0; i < 3; i++) {
				Location loc = getCurrentIP(i);
				if (loc != null && loc.getCountryCode() != null) {
					CountryID = loc.getCountryCode();
					break;
				}
			}
		}

		String[] rl = this.getResources().getStringArray(R.array.CountryCodes);
		// Find country code from array of country codes
		for (i = 0; i < rl.length; i++) {
			// Each entry is split as dialing code then ISO code, so an entry "44,GB" matching "GB"
			// gives "+44".
			String[] g = rl[i].split(",");
			if (g[1].trim().equals(CountryID.trim())) {
				CountryZipCode = "+" + g[0];
				break;
			}
		}
		if (CountryZipCode.trim().length() <= 0) {
			// Fall back to the code selected in the spinner
			runOnUiThread(showSpinner);
			// Expects item text in the form "(code)...": "(+91) India" becomes " +91) India", and
			// cutting at index 4 gives " +91"; the leading space is trimmed later in registerUser.
			CountryZipCode = spinner.getSelectedItem().toString().replace('(', ' ');
			int indexof = CountryZipCode.indexOf(")");
			CountryZipCode = CountryZipCode.substring(0, indexof);
			
		}
		return CountryZipCode;
	}
	
	private Runnable showSpinner = new Runnable() {
		@Override
		public void run() {
			spinner.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		
		case R.id.btnRegister:
			startReg();
			break;
			
		
		}
	}

	private void startReg(){
		// The pattern is case-sensitive and the email is matched untrimmed, so an address with
		// capitals or a trailing space gets message 6.
		String EMAIL_REGEX = "^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$";
		Pattern rfc2822 = Pattern.compile(EMAIL_REGEX);
		
		try
		{
			// Checks run in order: any of the three fields empty gives 5, a name under 4
			// characters gives 7, a bad email gives 6, a password under 6 characters gives 4; the
			// phone is not checked.
			if(reg_pwd.getText().toString().trim().length()==0 || reg_fullname.getText().toString().trim().length()==0
					|| reg_email.getText().toString().trim().length()==0)
				showToast(5);
			else
			{

				if(reg_fullname.getText().toString().trim().length()<4){
					showToast(7);
				}
				else if(!rfc2822.matcher(reg_email.getText().toString()).matches())
				
				{
					showToast(6);
				}
				else if (reg_pwd.getText().toString().trim().length() < 6){
					showToast(4);
				}
				else
					new registerUser().execute();
			}
		}
		catch(Exception e)
		{
			Dlog.e("AG-SNS", e.getMessage());
		}
		
	}

	/**
	 * Stores the code first, because the posted returnRes reads pop only when it runs.
	 */
	private void showToast(int newpop) {
		pop=newpop;
		runOnUiThread(returnRes);
		
	}

	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {
			if(pop == 1)
			Toast.makeText(SignUpActivity.this, "Invalid email. Email already registered", Toast.LENGTH_LONG).show();
			else if(pop == 2)
				Toast.makeText(SignUpActivity.this, "User Registration failed", Toast.LENGTH_LONG).show();
			else if(pop == 3)
				Toast.makeText(SignUpActivity.this, "Server Connection failed. Please try again later.", Toast.LENGTH_LONG).show();
			else if(pop == 4)
				Toast.makeText(SignUpActivity.this, "Minimum password length must be 6 or more", Toast.LENGTH_LONG).show();
			else if(pop == 5)
				Toast.makeText(SignUpActivity.this, "Please fill all the required fields", Toast.LENGTH_LONG).show();
			else if(pop == 6)
				Toast.makeText(SignUpActivity.this, "Invalid Email address", Toast.LENGTH_LONG).show();
			else if(pop == 7)
				Toast.makeText(SignUpActivity.this, "Name must be a minimum length of 4 or more", Toast.LENGTH_LONG).show();
			
		} };
	
	/**
	 * Uses a fresh client for each call and shuts it down in finally. Returns null on any
	 * exception or when the response has no body.
	 */
	public Location getCurrentIP(int api){
		HttpClient httpclient = new DefaultHttpClient();
		try{
			HttpGet httpget;
			switch(api) {
			case 0:
				// Use free geo ip service to retrieve the current ip address and country
				httpget = new HttpGet("http://freegeoip.net/json/");
				break;
			case 1:
				// Use free geo ip service to retrieve the current ip address and country
				httpget = new HttpGet("http://api.hostip.info/get_json.php");
				break;
			case 2:
				httpget = new HttpGet("http://ip-lookup.example/");
				break;
			default:
				httpget = new HttpGet("http://ip-lookup.example/");
			}
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				Location loc = new Location();
				String result= EntityUtils.toString(entity);

				if(api==0 || api == 1){
					if(api == 0) {
						// Wrapping the body in brackets makes the response object element 0 of a
						// JSON array.
						result = "[" + result + ", ]";
						JSONArray json = new JSONArray(result);
						JSONObject jobj = json.getJSONObject(0);
						loc.setIP(jobj.getString("ip"));
						loc.setCountry(jobj.getString("country_name"));
						loc.setCountryCode(jobj.getString("country_code"));
						loc.setRegion(jobj.getString("region_name"));
						loc.setCity(jobj.getString("city"));
						loc.setLat(jobj.getString("latitude"));
						loc.setLong(jobj.getString("longitude"));
					} else if(api == 1) {
						result = "[" + result + ", ]";
						JSONArray arr = new JSONArray(result);
						JSONObject jobj = arr.getJSONObject(0);
						loc.setIP(jobj.getString("ip"));
						loc.setCountry(jobj.getString("country_name"));
						loc.setCountryCode(jobj.getString("country_code"));
						loc.setCity(jobj.getString("city"));
					}
				} else	{
					// Any other service returns plain text, taken whole as the IP with no country
					// code.
					loc.setIP(result);
				}
				return loc;
			}
		}catch(Exception e){
			return null;
		}finally{
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
	/**
	 * Holds the fields parsed from one geo-IP lookup; each getter returns null until its setter
	 * has run.
	 */
	class Location {
		private String mIP ;
		private String mCountryCode;
		private String mCountry ;
		private String mRegion;
		private String mCity;
		private String mLat;
		private String mLong;

		public void setIP(String ip) {
			this.mIP = ip;
		}

		public void setCountryCode(String code) {
			this.mCountryCode = code;
		}

		public void setCountry(String country) {
			this.mCountry = country;
		}

		public void setRegion(String reg) {
			this.mRegion = reg;
		}

		public void setCity(String city) {
			this.mCity = city;
		}

		public void setLat(String lat) {
			this.mLat = lat;
		}

		public void setLong(String lon) {
			this.mLong = lon;
		}

		public String getIP() {
			return mIP;
		}

		public String getCountryCode() {
			return mCountryCode;
		}

		public String getCountry() {
			return mCountry ;
		}

		public String getRegion() {
			return mRegion ;
		}

		public String getCity() {
			return mCity;
		}

		public String getLat() {
			return mLat;
		}

		public String getLong() {
			return mLong ;
		}


		private String IPV4_REGEX =
				"(([0-1]?[0-9]{1,2}\\.)|(2[0-4][0-9]\\.)|(25[0-5]\\.)){3}(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))";
		private Pattern IPV4_PATTERN = Pattern.compile(IPV4_REGEX);
		public boolean isValidIPV4() {
			return IPV4_PATTERN.matcher(mIP).matches();
		}
	}	
	/**
	 * Runs one registration attempt; doInBackground sets pop and onPostExecute shows the matching
	 * toast.
	 */
	class registerUser extends AsyncTask<Void, Void, Void> {

		/**
		 * This initializer runs when the task is constructed on the UI thread, so the dialog is
		 * already on screen before onPreExecute.
		 */
		ProgressDialog progress = ProgressDialog.show(SignUpActivity.this, "Sign Up", "Please wait while we process your request.");

		@Override
		protected void onPreExecute() {
			// Resetting pop means a successful run leaves 0, and onPostExecute then shows no
			// toast.
			pop=0;
			progress.setCancelable(false);
			progress.isIndeterminate();
			progress.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			progress.dismiss();
			showToast(pop);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			String fullname = reg_fullname.getText().toString().trim();
			String email = reg_email.getText().toString().trim();
			String password = reg_pwd.getText().toString().trim();
			// The dialing code loses its plus sign and is joined to the number: " +91" and
			// "9876543210" give "919876543210".
			String phone = reg_phone_code.getText().toString().trim().replace("+", "") + reg_phone.getText().toString().trim();

			try {
				// A connection left open by an earlier attempt is reused; a failure to connect
				// sets message 3 and stops.
				if (!connection.isConnected())
					connection.connect();
			} catch (Exception ex) {
				Dlog.e("AG-SNS", "Failed to connect to XMPP server" + ex.toString());
				pop=3;
				
				return null;
			}

			try {
				AccountManager accountManager = connection.getAccountManager();
				Map<String, String> attributes = new HashMap<String, String>();

				// The user name derived from the email is used for the account, the login, the
				// server post and the stored JID.
				attributes.put("username", Utils.generateUserName(email));
				attributes.put("password", password);
				attributes.put("email", email);
				attributes.put("name", fullname);

				accountManager.createAccount(Utils.generateUserName(email),password, attributes);
				Dlog.i("AG-SNS", "user created on XMPP server");
				connection.login(Utils.generateUserName(email), password);

				// accept_all makes the new account accept subscription requests without asking.
				connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				Roster roster = connection.getRoster();
				try {
					// Adds the fixed admin contact at the connection's service name; a failure is
					// only logged and registration goes on.
					roster.createEntry("adminagerignacom@"
							+ connection.getServiceName(), "Zentetor", null);
				} catch (XMPPException ex) {
					Dlog.i("AG-SNS",
							"Error adding buddy - " + ex.getMessage());
				}

				
				// Disconnecting before the HTTP step means the XMPP account remains even if the
				// server step fails.
				connection.disconnect();

				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

				postParameters.add(new BasicNameValuePair("userID",Utils.generateUserName(email)));
				postParameters.add(new BasicNameValuePair("Phone", phone));
				try{
				
				String response = httpClient.executeHttpPost(Url.Server + Url.UserReg,postParameters);
				
				// Only the first character is checked: "0" gives message 2 and anything else
				// counts as success; an empty response throws here and also ends with 2.
				response = response.substring(0, 1);
				if (response.equals("0")) {
					pop=2;
					return null;
				}
				}catch(Exception e){
					pop=2;
					return null;
				}	
				// Local details are saved only after both the XMPP and server steps have
				// succeeded.
				Utils.setUserJID(Utils.generateUserName(email), SignUpActivity.this);
				Utils.setEmail(email, SignUpActivity.this);
				Utils.setFullName(fullname, SignUpActivity.this);
				Utils.setRegType(2, SignUpActivity.this);
				Utils.setPassword(password, SignUpActivity.this);
				Utils.setPhone(phone, SignUpActivity.this);
				
				// On success pop is still 0, so the screen closes without a toast.
				finish();
			   
				} catch (XMPPException ex) {
				Dlog.e("AG-SNS",	"Failed to create account with user name = " + Utils.generateUserName(email) +" "+ ex.getMessage());
				// createAccount or login failing with XMPPException gives message 1 and closes the
				// connection.
				pop=1;
				connection.disconnect();
				}
			return null;
		}
	}
	
}
