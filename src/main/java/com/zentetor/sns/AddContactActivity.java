/*
 * Searches the server for users matching a typed query and lists them with avatars. The search
 * button clears the list and starts a background thread that posts the query and the user's own
 * JID, turns the JSON array reply into UserProfile objects and downloads each picture, falling
 * back to a default drawable. The thread then posts returnSearchCon to the UI thread, which copies
 * the results into the adapter and dismisses the progress dialog. Tapping a row hands the profile
 * to ContactViewActivity through the static Utils.currentView. On return, a profile whose message
 * is "Remove" is dropped from the list.
 */
package com.zentetor.sns;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zentetor.sns.helper.CustomHttpClient;
import com.zentetor.sns.helper.CustomKeyboard;
import com.zentetor.sns.helper.Dlog;
import com.zentetor.sns.helper.RoundedAvatarDrawable;
import com.zentetor.sns.helper.Utils;
import com.zentetor.sns.helper.Url;
import com.tedinega.zentetor.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContactActivity extends SherlockFragmentActivity implements View.OnClickListener {
	private JSONArray jArray = null;
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Reassigned to a fresh list on every search, so the adapter keeps its original backing list
	 * and only gets results through add in returnSearchCon.
	 */
	private ArrayList<UserProfile> m_orders_search = null;
	private SearchAdapter m_adapter_search;

	private ActionBar actionBar;

	private EditText et_add;
	private ListView lv;
	private CustomHttpClient httpClient;
	private CustomKeyboard mCustomKeyboard;

	/**
	 * Always posted by startSearchContact, even after an exception, so the dialog is dismissed
	 * whether or not anything was found.
	 */
	private Runnable returnSearchCon = new Runnable() {
		@Override
		public void run() {
			if(m_orders_search != null && m_orders_search.size() > 0){
				m_adapter_search.notifyDataSetChanged();
				for(int i=0;i<m_orders_search.size();i++)
					m_adapter_search.add(m_orders_search.get(i));
			}
			m_adapter_search.notifyDataSetChanged();
			m_ProgressDialog.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);

		// create UI, setup actionbar
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		actionBar.setTitle(getResources().getText(R.string.action_add_contact));
		actionBar.setIcon(R.drawable.ic_action_social_add_person);

		httpClient = new CustomHttpClient();

		lv = (ListView)findViewById(R.id.contactListToAdd);
		et_add = (EditText)findViewById(R.id.txtContactSearch);

		m_orders_search = new ArrayList<UserProfile>();
		m_adapter_search = new SearchAdapter(getApplicationContext(), R.layout.list_item_add_contact, m_orders_search);
		lv.setAdapter(m_adapter_search);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent contactview = new Intent(AddContactActivity.this, ContactViewActivity.class); 
				// Utils.currentView is the static handoff to ContactViewActivity and is read again
				// in onRestart.
				Utils.currentView = m_adapter_search.getItem(position);
				contactview.putExtra("type", Utils.SEARCH);
				startActivity(contactview);
			}
		});

		findViewById(R.id.btnContactSearch).setOnClickListener(this);

		//----------------------
		// Custom keyboard
		//----------------------
        boolean attach = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkboxEverywhere", true);

        // handle soft keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Null marks that no custom keyboard exists; onBackPressed depends on this.
        mCustomKeyboard = null;
		if (attach) {
			// register caller's activity's EditView with Keyboard
		    mCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview);
		    mCustomKeyboard.registerEditText(R.id.txtContactSearch);
			mCustomKeyboard.hideCustomKeyboard();
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press closes a visible custom keyboard, and only the next one finishes.
		if(mCustomKeyboard != null) {
		    if( mCustomKeyboard.isCustomKeyboardVisible() ) 
		    	mCustomKeyboard.hideCustomKeyboard(); 
		    else
		    	this.finish(); 
		} else
	    	this.finish(); 
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnContactSearch:
			// Clearing before the thread starts removes the previous results at once.
			m_adapter_search.clear();
			Runnable viewOrders = new Runnable(){
				@Override
				public void run() {
					startSearchContact();
				}
			};
			// The search runs off the main thread because Android does not allow network calls on
			// it.
			Thread thread =  new Thread(null, viewOrders, "MagentoBackground");
			thread.start();
			m_ProgressDialog = ProgressDialog.show(this, "Please wait...", "", true);
			break;
		}
	}

	/**
	 * Any exception is only logged, and the UI callback is posted in every case.
	 */
	private void startSearchContact(){
		try{
			m_orders_search = new ArrayList<UserProfile>();
			searchContact(m_orders_search);
		} catch (Exception e) {
			Dlog.e("BACKGROUND_PROC", e.getMessage());
		}
		runOnUiThread(returnSearchCon);
	}

	public void searchContact(ArrayList<UserProfile> m_order){
		// The query is trimmed, so input such as "  " becomes empty and no request is sent,
		// leaving the list empty.
		String query = et_add.getText().toString().trim();

		if(!query.isEmpty()){
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("query", query));
			postParameters.add(new BasicNameValuePair("myId",Utils.getUserJID(this)));

			try {
				// The reply is parsed as a JSON array whose objects carry userID, name, StatusMsg
				// and Pic, where Pic is a path appended to Url.Server.
				String response = httpClient.executeHttpPost(Url.Server + Url.searchUser, postParameters);
		            
	            try{
	                jArray = new JSONArray(response);                
	                for(int i=0;i<jArray.length();i++){
	                    JSONObject json_data = jArray.getJSONObject(i);
	                    UserProfile o1 = new UserProfile();

	                    o1.userJID = json_data.getString("userID");
	                    o1.textName = json_data.getString("name");
	                    o1.textMessage = json_data.getString("StatusMsg");

	                    // Each avatar is fetched synchronously, one extra request per result.
	                    Bitmap bm = CustomHttpClient.downloadFile(Url.Server + json_data.getString("Pic"));
		                
	                    if(bm != null){
	                    	o1.avatar = bm;
	                    }
	                    else{
	                    	o1.avatar = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_social_person_default);
	                    }

	                    m_order.add(o1);
	                }
	            } catch(JSONException e1) {
	                e1.printStackTrace();
	            } catch (ParseException e1) {
	                e1.printStackTrace();
	            }
			}            
			catch(Exception e){
				Dlog.i("AG-SNS", "Error searching - " + e.getMessage());
			}
		}
	}

	/**
	 * Adapter over UserProfile rows: it reuses convertView when given, inflates
	 * list_item_add_contact otherwise, and binds the name, status and a rounded avatar.
	 */
	public class SearchAdapter extends ArrayAdapter<UserProfile> {
		private ArrayList<UserProfile> items;
		private Context context;
		private int resourceId = -1; 

		public SearchAdapter(Context context, int resourceId, ArrayList<UserProfile> items) {
			super(context, resourceId, items);
			this.items = items;
			this.context = context;
			this.resourceId = resourceId;
		}

		public ArrayList<UserProfile> getItems(){
			return this.items;
		}

		public int listViewImgLimt = 0;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(resourceId, null);
			}

			// Reads from its own items list, which is the same list the ArrayAdapter adds to and
			// removes from.
			UserProfile o = items.get(position);

			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.contact_name);
				TextView bt = (TextView) v.findViewById(R.id.contact_status_msg);
				ImageView iv = (ImageView) v.findViewById(R.id.contact_list_avatar);

				tt.setText(o.textName);
				bt.setText(o.textMessage);
				iv.setImageDrawable(new RoundedAvatarDrawable(o.avatar));
			}
			return v;
		}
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

	@Override
	public void onRestart(){
		super.onRestart();
		try {
            // Runs on coming back from ContactViewActivity; if the viewed profile is marked
            // "Remove" it leaves the results. A null message throws inside the try and is ignored.
            if(Utils.currentView != null && Utils.currentView.message.equals("Remove")){
            	m_adapter_search.remove(Utils.currentView);
        		m_adapter_search.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

	@Override
	public void onDestroy(){
		// The list view is detached from the adapter before the adapter is emptied.
		lv.setAdapter(null);
		m_adapter_search.clear();
		super.onDestroy();
	}
}
