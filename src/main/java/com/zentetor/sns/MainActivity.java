package com.zentetor.sns;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zentetor.sns.helper.Dlog;
import com.zentetor.sns.helper.Url;
import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class MainActivity extends SherlockFragmentActivity implements View.OnClickListener, ActionBar.TabListener {

	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		actionBar = getSupportActionBar();
		findViewById(R.id.btnLogin).setOnClickListener(this);
		findViewById(R.id.btnSignUp).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// signed out: the welcome screen; signed in: the tabs, and the chat server
		boolean signedIn = Utils.getUserJID(this) != null;
		findViewById(R.id.welcome_layout).setVisibility(signedIn ? View.GONE : View.VISIBLE);
		if (!signedIn) {
			actionBar.removeAllTabs();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			// no old tab left on screen, and the old chat session ended
			Fragment tab = getSupportFragmentManager().findFragmentById(R.id.main_container);
			if (tab != null) {
				getSupportFragmentManager().beginTransaction().remove(tab).commit();
			}
			if (Utils.getXMPPConnection() != null) {
				Utils.getXMPPConnection().disconnect();
				Utils.setXMPPConnection(null);
			}
		} else {
			if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				actionBar.addTab(actionBar.newTab().setText(R.string.txt_tab_chats).setTabListener(this));
				actionBar.addTab(actionBar.newTab().setText(R.string.txt_tab_contacts).setTabListener(this));
			}
			new makeXMPPconnect().execute();
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnLogin) {
			startActivity(new Intent(this, LoginActivity.class));
		} else if (v.getId() == R.id.btnSignUp) {
			startActivity(new Intent(this, SignUpActivity.class));
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.replace(R.id.main_container, tab.getPosition() == 0 ? new ChatFragment() : new ContactFragment());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.remove(getSupportFragmentManager().findFragmentById(R.id.main_container));
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Utils.getUserJID(this) != null) {
			getSupportMenuInflater().inflate(R.menu.main, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_chat:
			startActivity(new Intent(this, NewChatActivity.class));
			return true;
		case R.id.action_add_contact:
			startActivity(new Intent(this, AddContactActivity.class));
			return true;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		case R.id.action_about:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class makeXMPPconnect extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			XMPPConnection connection = Utils.getXMPPConnection();
			try {
				if (connection == null) {
					ConnectionConfiguration connConfig = new ConnectionConfiguration(Url.XmppHost, 5222, "5e4c17cc-b2c8-4d38-be7e-05554ef8fc37");
					connConfig.setSASLAuthenticationEnabled(true);
					connection = new XMPPConnection(connConfig);
				}
				if (!connection.isConnected()) {
					connection.connect();
				}
				Utils.setXMPPConnection(connection);
				Utils.setListener(MainActivity.this);
				if (!connection.isAuthenticated()) {
					if (Utils.getRegType(MainActivity.this) == 1)
						connection.login(Utils.getUserJID(MainActivity.this), Utils.getPassword(MainActivity.this));
					else
						connection.login(Utils.getUserJID(MainActivity.this), Utils.getPassword(MainActivity.this));
					connection.sendPacket(new Presence(Presence.Type.available));
				}
			} catch (Exception e) {
				Dlog.e("AG-SNS", "Failed to login to XMPP server " + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ContactService.serviceType = ContactService.SyncALL;
			startService(new Intent(MainActivity.this, ContactService.class));
		}
	}
}
