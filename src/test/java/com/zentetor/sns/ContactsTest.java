package com.zentetor.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.sns.helper.Url;
import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactsTest extends AppTest {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// name/status of a stored contact, null if none
	String stored(String user) {
		Cursor c = ctx.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, new String[] { "name", "statusmsg" },
				"JID = ?", new String[] { user + "@" + DOMAIN }, null);
		String s = c.moveToFirst() ? c.getString(0) + "/" + c.getString(1) : null;
		c.close();
		return s;
	}

	Intent open(ListView lv, int pos, Activity a) {
		// Clicks with the child view, position and row id, as a real tap would.
		lv.performItemClick(lv.getChildAt(pos), pos, lv.getItemIdAtPosition(pos));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void contactsSortedCountedAndOpened() throws Exception {
		Utils.setFullName("Me Myself", ctx);
		Utils.setStatusMsg("Busy", ctx);
		// A lowercase name and adminagerignacom are included to check the sort order and that the
		// admin row is counted.
		String[][] rows = { { "zed", "Zed", "z" }, { "abel", "abel", "Hi there" }, { "adminagerignacom", "Notices", "" } };
		for (String[] r : rows) {
			ContentValues v = new ContentValues();
			v.put("JID", r[0] + "@" + DOMAIN);
			v.put("name", r[1]);
			v.put("statusmsg", r[2]);
			ctx.getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE, v);
		}
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ContactFragment()).commit();
		// Waits on child views, not the adapter count. Children exist only once the list has been
		// laid out.
		waitUntil(() -> a.findViewById(R.id.contactlist) != null && ((ListView) a.findViewById(R.id.contactlist)).getChildCount() == 3);
		ListView lv = a.findViewById(R.id.contactlist);
		assertEquals("Me Myself", text(a, R.id.profile_name));
		assertEquals("Busy", text(a, R.id.profile_status_msg));
		// The count includes the adminagerignacom row.
		assertEquals("Contacts(3)", text(a, R.id.txtView_contacts));
		String names = "";
		for (int i = 0; i < 3; i++) {
			names += ((TextView) lv.getChildAt(i).findViewById(R.id.contact_name)).getText() + ",";
		}
		// Sorted ignoring case.
		assertEquals("abel,Notices,Zed,", names);

		Intent i = open(lv, 0, a);
		assertEquals(ContactViewActivity.class.getName(), i.getComponent().getClassName());
		// A normal contact opens the card. The profile travels in the static Utils.currentView,
		// not in the intent.
		assertEquals(Utils.NORMAL, i.getIntExtra("type", -1));
		assertEquals("abel/Hi there", Utils.currentView.textName + "/" + Utils.currentView.textMessage);
		i = open(lv, 1, a);
		// adminagerignacom opens its chat directly, with the row id as _id.
		assertEquals(ChatDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(String.valueOf(lv.getItemIdAtPosition(1)), i.getStringExtra("_id"));

		// to Chats and back: the loader hands its cursor to the new view at once
		for (Fragment f : new Fragment[] { new ChatFragment(), new ContactFragment() }) {
			a.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
			// Each transaction is executed before the next. That way the first ContactFragment is
			// really torn down and the second is really built.
			a.getSupportFragmentManager().executePendingTransactions();
		}
		waitUntil(() -> ((ListView) a.findViewById(R.id.contactlist)).getChildCount() == 3);
		assertEquals("Contacts(3)", text(a, R.id.txtView_contacts));
	}

	@Test
	public void contactCardOpensChatAndStory() {
		// ContactViewActivity reads Utils.currentView, so it must be set before the activity is
		// built.
		UserProfile p = Utils.currentView = new UserProfile();
		p.textName = "abel";
		p.textMessage = "Hi there";
		p.userID = "7";
		p.userJID = "abel";
		Intent i = new Intent(ctx, ContactViewActivity.class).putExtra("type", Utils.NORMAL);
		ContactViewActivity a = Robolectric.buildActivity(ContactViewActivity.class, i).setup().get();
		// The name is shown capitalised.
		assertEquals("Abel", text(a, R.id.txtContactName));
		assertEquals("Hi there", text(a, R.id.txtContactMessage));
		a.findViewById(R.id.btnContactView).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatDetailActivity.class.getName(), next.getComponent().getClassName());
		// The chat button passes userID as _id, not userJID.
		assertEquals("7", next.getStringExtra("_id"));
		assertTrue(a.isFinishing());
		// A fresh activity, since the first one finished.
		a = Robolectric.buildActivity(ContactViewActivity.class, i).setup().get();
		a.findViewById(R.id.btnContactView2).performClick();
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(UserStoryView.class.getName(), next.getComponent().getClassName());
		// The story screen gets userJID.
		assertEquals("abel", next.getStringExtra("userId"));
	}

	@Test
	public void syncAllPullsPendingUsersThenTheRoster() throws Exception {
		String me = newUser("Sync Owner"), pend = newUser("Pending Pal"), buddy = newUser("Roster Pal");
		signIn(me, "Sync Owner");
		// pend has a status on the backend and a pending sync addressed to me. buddy below is in
		// the roster only.
		post(Url.Profile, "userId", pend, "message", "Hello", "image", "NOCHANGE");
		post(Url.setSync, "userID", pend, "syncID", me);
		XMPPConnection c = login(me);
		addBuddy(c, buddy, "Roster Pal");
		syncAll(c);
		waitUntil(() -> Utils.getOneTimeSync(ctx));
		assertEquals("Pending Pal/Hello", stored(pend));
		// The sync used up the pending entry, so the backend now answers "0" for me.
		assertEquals("0", post(Url.Sync, "syncID", me));
		// A roster-only contact is stored with its roster name and an empty status.
		assertEquals("Roster Pal/", stored(buddy));
	}

	// adds user to c's roster, once the server's push has reached it
	static void addBuddy(XMPPConnection c, String user, String name) throws Exception {
		c.getRoster().createEntry(user + "@" + DOMAIN, name, null);
		// createEntry returns before the server's roster push arrives, so the entry is waited for.
		waitUntil(() -> c.getRoster().getEntry(user + "@" + DOMAIN) != null);
	}

	void syncAll(XMPPConnection c) {
		Utils.setXMPPConnection(c);
		// serviceType is static and must be set before the service starts.
		ContactService.serviceType = ContactService.SyncALL;
		Robolectric.buildService(ContactService.class).create().startCommand(0, 0);
	}

	@Test
	public void rosterSyncRunsAgainWhenStoredContactsDiffer() throws Exception {
		String me = newUser("Resync Owner"), buddy = newUser("Late Pal");
		signIn(me, "Resync Owner");
		// The one-time sync is already marked done. The roster sync still runs because buddy has
		// no stored row.
		Utils.setOneTimeSync(true, ctx);
		XMPPConnection c = login(me);
		addBuddy(c, buddy, "Late Pal");
		syncAll(c);
		waitUntil(() -> stored(buddy) != null);
	}
}
