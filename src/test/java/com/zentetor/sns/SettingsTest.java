/*
 * Signs a user in, opens the settings screens and checks that a ringtone plays, that the keyboard
 * settings open and that logout clears the user's state. open builds a SettingActivity subclass
 * and idles the main looper so the PreferenceFragment is attached before it is looked up. Before
 * logout the test puts a device registration, a contact and a message in place. It then checks
 * that all of them are gone, together with the database file, the XMPP login and MainActivity's
 * signed-in screen.
 */
package com.zentetor.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.zentetor.sns.db.DB;
import com.zentetor.sns.helper.CustomDialogPreference;
import com.zentetor.sns.helper.Url;
import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SettingsTest extends AppTest {

	static PreferenceFragment open(Class<? extends SettingActivity> c, Intent intent) {
		SettingActivity a = Robolectric.buildActivity(c, intent).setup().get();
		// The fragment transaction runs on the main looper, so without idling findFragmentById may
		// not find the fragment yet.
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void ringtoneKeyboardSettingsAndLogout() throws Exception {
		String user = newUser("Setting User");
		signIn(user, "Setting User");
		post(Url.GCMUserReg, "userID", user, "regID", "reg" + user);
		// Opening the database once creates its file, so its deletion at logout can be asserted.
		new DB(ctx).getWritableDatabase().close();
		assertTrue(ctx.getDatabasePath("zentetor_sns.db").exists());
		// MainActivity is kept as a controller so it can be paused and resumed after logout.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// A started service shows that MainActivity's signed-in startup has run.
		waitUntil(() -> shadowOf(ctx).peekNextStartedService() != null);

		PreferenceFragment settings = open(SettingActivity.class, null);
		Preference ringtone = settings.findPreference("listRingtone");
		Uri chime = Uri.parse("android.resource://com.zentetor.sns/raw/ring_chime");
		// ShadowMediaPlayer needs media info, here 1000 ms long, for the data source before the
		// player can prepare; the create listener captures the player the preference makes.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, chime), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		// Setting the preference to "raw/ring_chime" must play that resource as an
		// android.resource URI.
		assertTrue(ringtone.getOnPreferenceChangeListener().onPreferenceChange(ringtone, "raw/ring_chime"));
		assertEquals(DataSource.toDataSource(ctx, chime), shadowOf(player[0]).getDataSource());
		assertTrue(player[0].isPlaying());

		// Position 1 of the preference screen opens KeyboardSettingActivity.
		settings.getPreferenceScreen().onItemClick(null, null, 1, 1);
		Intent keyboard = shadowOf(settings.getActivity()).getNextStartedActivity();
		assertEquals(KeyboardSettingActivity.class.getName(), keyboard.getComponent().getClassName());
		assertNotNull(open(KeyboardSettingActivity.class, keyboard).findPreference("key_input_type"));

		assertTrue(backend.devices.containsKey(user));
		// the old user's contact, message, chat session and chat list
		ContentValues message = new ContentValues();
		message.put(DB.COL_TYPE, DataProvider.MessageType.OUTGOING.ordinal());
		message.put(DB.COL_RECEIVER_JID, "old@" + DOMAIN);
		ChatTest.buddy(ctx, "old", "Old");
		ctx.getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, message);
		XMPPConnection old = Utils.getXMPPConnection();
		assertTrue(old.isAuthenticated());
		assertNotNull(main.get().getSupportFragmentManager().findFragmentById(R.id.main_container));
		((CustomDialogPreference) settings.findPreference("logout")).onClick(null, DialogInterface.BUTTON_POSITIVE);
		assertNull(Utils.getUserJID(ctx));
		assertFalse(ctx.getDatabasePath("zentetor_sns.db").exists());
		// Removing the device on the backend is asynchronous.
		waitUntil(() -> !backend.devices.containsKey(user));
		// Pausing and resuming lets MainActivity show the welcome layout with no tabs.
		main.pause().resume();
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.welcome_layout).getVisibility());
		assertEquals(0, main.get().getSupportActionBar().getTabCount());
		// Idling runs the fragment removal before main_container is checked for emptiness.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(main.get().getSupportFragmentManager().findFragmentById(R.id.main_container));
		assertFalse(old.isAuthenticated());
		// Both the message table and the profile rows are empty after logout.
		assertEquals(0, ctx.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, null, null, null, null).getCount());
		assertEquals(0, ctx.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, null, null, null, null).getCount());
	}
}
