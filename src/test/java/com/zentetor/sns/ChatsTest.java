package com.zentetor.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChatsTest extends AppTest {

	/**
	 * A profile row with its last message; day is in milliseconds, stored as text. Returns the
	 * row's _id.
	 */
	String chat(String user, String name, String msg, long day, int count) {
		ContentValues v = new ContentValues();
		v.put("JID", user + "@" + DOMAIN);
		v.put("name", name);
		v.put("lastmsg", msg);
		v.put("lastmsgday", String.valueOf(day));
		v.put("count", count);
		return ctx.getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE, v).getLastPathSegment();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	// clicks row i of list; returns the _id of the chat it opens
	static String pick(Activity act, ListView list, int i) {
		// Passes the row's own id, as a real click would.
		list.performItemClick(null, i, list.getAdapter().getItemId(i));
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(ChatDetailActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("_id");
	}

	@Test
	public void chatsNewestFirstOpenTheChat() throws Exception {
		String old = chat("dawit", "Dawit", "Old news", 1000, 0);
		chat("eleni", "Eleni", "Hi", 2000, 3);
		// Its empty last message keeps this row out of the list, so only two rows are expected.
		chat("fikre", "Fikre", "", 3000, 0);
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChatFragment()).commit();
		waitUntil(() -> act.findViewById(R.id.chatlist) != null && ((ListView) act.findViewById(R.id.chatlist)).getAdapter().getCount() == 2);
		ListView list = (ListView) act.findViewById(R.id.chatlist);
		ListAdapter adapter = list.getAdapter();
		View top = adapter.getView(0, null, list);
		// Newest lastmsgday first: Eleni at 2000 above Dawit at 1000.
		assertEquals("Eleni", text(top, R.id.chat_list_name));
		assertEquals("Hi", text(top, R.id.chat_list_last_msg));
		assertEquals(Utils.getDisplayTime(new Date(2000)), text(top, R.id.chat_list_day));
		assertEquals("3", text(top, R.id.chat_list_count));
		// A count of 0 hides the badge.
		assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(R.id.chat_list_count).getVisibility());

		ContentValues m = new ContentValues();
		m.put("type", DataProvider.MessageType.INCOMING.ordinal());
		m.put("message", "News");
		m.put("senderJID", "dawit@" + DOMAIN);
		m.put("time", "4000");
		// An incoming message at 4000 updates Dawit's row through the provider. That moves it
		// above Eleni's 2000, and the list refreshes by itself.
		ctx.getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, m);
		waitUntil(() -> text(adapter.getView(0, null, list), R.id.chat_list_last_msg).equals("News"));
		assertEquals(old, pick(act, list, 0));
	}

	@Test
	public void newChatListsContactsButTheAdmin() {
		chat("adminagerignacom", "Notices", "", 0, 0);
		String zema = chat("zema", "Zema", "", 0, 0);
		chat("abel", "abel", "", 0, 0);
		NewChatActivity act = Robolectric.buildActivity(NewChatActivity.class).setup().get();
		ListView list = (ListView) act.findViewById(R.id.contactlist);
		// adminagerignacom is left out of this list, unlike the Contacts tab.
		assertEquals(2, list.getAdapter().getCount());
		// The order ignores case: "abel" comes before "Zema", though 'Z' sorts before 'a' in plain
		// char order.
		assertEquals("abel", text(list.getAdapter().getView(0, null, list), R.id.contact_name));
		assertEquals(zema, pick(act, list, 1));
		// Picking a contact also closes this screen.
		assertTrue(act.isFinishing());
	}
}
