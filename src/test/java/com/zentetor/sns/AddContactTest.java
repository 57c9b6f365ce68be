package com.zentetor.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.sns.helper.Url;
import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AddContactTest extends AppTest {

	@Test
	public void searchAddStoreAndSyncBack() throws Exception {
		String me = newUser("Adder Person"), other = newUser("Found Person");
		post(Url.Profile, "userId", other, "message", "Feeling fine", "image", "NOCHANGE");
		signIn(me, "Adder Person");
		ActivityController<AddContactActivity> ac = Robolectric.buildActivity(AddContactActivity.class).setup();
		AddContactActivity a = ac.get();
		((EditText) a.findViewById(R.id.txtContactSearch)).setText(other);
		a.findViewById(R.id.btnContactSearch).performClick();
		ListView lv = (ListView) a.findViewById(R.id.contactListToAdd);
		waitUntil(() -> lv.getChildCount() == 1);
		assertEquals("Found Person", ((TextView) lv.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
		assertEquals("Feeling fine", ((TextView) lv.getChildAt(0).findViewById(R.id.contact_status_msg)).getText().toString());
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Utils.SEARCH, i.getIntExtra("type", -1));

		Utils.setXMPPConnection(login(me));
		ContactViewActivity v = Robolectric.buildActivity(ContactViewActivity.class, i).setup().get();
		v.findViewById(R.id.btnContactView).performClick();
		assertTrue(v.isFinishing());
		String jid = other + "@" + DOMAIN;
		waitUntil(() -> Utils.getXMPPConnection().getRoster().getEntry(jid) != null);
		assertEquals(ContactService.SyncOne, ContactService.serviceType);
		Robolectric.buildService(ContactService.class, shadowOf(ctx).getNextStartedService()).create().startCommand(0, 0);
		waitUntil(() -> post(Url.Sync, "syncID", other).contains(me));
		Cursor c = ctx.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[] { "name" }, "JID = ?",
				new String[] { jid }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Found Person", c.getString(0));
		c.close();
		ac.pause().stop().restart();
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void addWhileDisconnectedReconnectsWithStoredLogin() throws Exception {
		String me = newUser("Lost Link");
		signIn(me, "Lost Link");
		Utils.setRegType(1, ctx);
		Utils.setPassword("wrong1", ctx);
		// connected, not logged in: as a failed login at the start leaves it
		Utils.setXMPPConnection(connect());
		Utils.currentView = new UserProfile();
		ContactViewActivity v = Robolectric.buildActivity(ContactViewActivity.class,
				new Intent(ctx, ContactViewActivity.class).putExtra("type", Utils.SEARCH)).setup().get();
		v.findViewById(R.id.btnContactView).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Failed to login to server."));
		Utils.setPassword(PASSWORD, ctx);
		v.findViewById(R.id.btnContactView).performClick();
		assertEquals("Connection with server is lost. Reconnecting... Please try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(v.isFinishing());
		waitUntil(() -> Utils.getXMPPConnection().isAuthenticated());
		assertEquals(me, StringUtils.parseName(Utils.getXMPPConnection().getUser()));
		// the server refuses the entry (oneself): told, and the screen stays
		Utils.currentView.userJID = me;
		v.findViewById(R.id.btnContactView).performClick();
		assertEquals("Failed to add the contact. Please try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(v.isFinishing());
	}
}
