package com.zentetor.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zentetor.sns.helper.Url;
import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChatTest extends AppTest {

	// a contact row in DataProvider; returns its _id
	static String buddy(Context ctx, String user, String name) {
		ContentValues v = new ContentValues();
		v.put("JID", user + "@" + DOMAIN);
		v.put("name", name);
		return ctx.getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE, v).getLastPathSegment();
	}

	// column col of DataProvider's profile row id
	static String get(Context ctx, String id, String col) {
		Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(DataProvider.CONTENT_URI_PROFILE, id), null, null, null, null);
		// The row must exist: the result of moveToFirst is not checked, so a missing id throws in
		// getString.
		c.moveToFirst();
		return c.getString(c.getColumnIndex(col));
	}

	// the app signed in as a new user, with its connection and listener; returns the user
	String app() throws Exception {
		String a = newUser("Almaz");
		signIn(a, "Almaz");
		Utils.setXMPPConnection(login(a));
		Utils.setListener(ctx);
		return a;
	}

	// opens the chat of row id and sends text
	ActivityController<ChatDetailActivity> send(String id, String text) {
		// setup runs create, start and resume, so the chat is in the foreground. The first test
		// relies on this until it calls pause.
		ActivityController<ChatDetailActivity> chat = Robolectric.buildActivity(ChatDetailActivity.class,
				new Intent().putExtra("_id", id)).setup();
		((EditText) chat.get().findViewById(R.id.msg_edit)).setText(text);
		chat.get().findViewById(R.id.send_btn).performClick();
		return chat;
	}

	static void assertRow(ListAdapter list, int i, String text, DataProvider.MessageType type) {
		assertEquals(text, ((TextView) list.getView(i, null, null).findViewById(R.id.msg_text)).getText().toString());
		assertEquals(type.ordinal(), list.getItemViewType(i));
	}

	@Test
	public void sendsReceivesAndNotifies() throws Exception {
		String a = app();
		String b = newUser("Bekele");
		XMPPConnection bc = login(b);
		// b gets a push id so the backend can record a push. The assertFalse below then shows that
		// none went out while b was online.
		post(Url.GCMUserReg, "userID", b, "regID", "r" + b);
		Utils.getXMPPConnection().getRoster().createEntry(b + "@" + DOMAIN, "Bekele", null);
		// Waits until the app records b's state as 1 before sending. The second test instead sends
		// to a buddy whose state never got there, and expects a push.
		waitUntil(() -> Utils.retrieveState_mode(b + "@" + DOMAIN) == 1);
		// The collector is made before sending, so the message can't arrive unseen.
		PacketCollector got = bc.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		// Read when the notification is built. The check below expects it as an android.resource
		// URI under the app package.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("listRingtone", "raw/ring_chime").commit();
		String id = buddy(ctx, b, "Bekele");
		ActivityController<ChatDetailActivity> chat = send(id, "Selam");
		assertEquals("Selam", ((Message) got.nextResult(10000)).getBody());
		ListAdapter list = ((ListFragment) chat.get().getSupportFragmentManager().findFragmentById(R.id.msg_list)).getListAdapter();
		// The sent row reaches the list through the provider, not at once.
		waitUntil(() -> list.getCount() == 1);

		bc.getChatManager().createChat(a + "@" + DOMAIN, null).sendMessage("Endet neh");
		waitUntil(() -> list.getCount() == 2);
		assertRow(list, 0, "Selam", DataProvider.MessageType.OUTGOING);
		assertRow(list, 1, "Endet neh", DataProvider.MessageType.INCOMING);
		assertEquals("Endet neh", get(ctx, id, "lastmsg"));
		// An incoming message leaves count at 0 while its chat is resumed.
		assertEquals("0", get(ctx, id, "count"));
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// 1238 is the id the app's message notification is checked under. No notification is
		// posted while the chat is open.
		assertNull(shadowOf(nm).getNotification(1238));
		assertFalse(backend.pushes.contains(a + "->" + b));

		// chat not open: unread count and notification
		chat.pause();
		// Kept to show that the next incoming message moves lastmsgday.
		String day = get(ctx, id, "lastmsgday");
		bc.getChatManager().createChat(a + "@" + DOMAIN, null).sendMessage("Ciao");
		waitUntil(() -> shadowOf(nm).getNotification(1238) != null);
		assertEquals(Uri.parse("android.resource://com.zentetor.sns/raw/ring_chime"), shadowOf(nm).getNotification(1238).sound);
		assertEquals("1", get(ctx, id, "count"));
		assertFalse(day.equals(get(ctx, id, "lastmsgday")));
		bc.disconnect();
		// opening it clears both
		send(id, "");
		assertEquals("0", get(ctx, id, "count"));
		assertNull(shadowOf(nm).getNotification(1238));
	}

	@Test
	public void closedConnectionReconnectsOfflineBuddyIsPushedAdminIsReadOnly() throws Exception {
		String a = app();
		Utils.setRegType(1, ctx);
		String b = newUser("Chala");
		post(Url.GCMUserReg, "userID", b, "regID", "r" + b);
		// closed, as the app leaves it after a failed send or login: a send connects and logs in again
		Utils.getXMPPConnection().disconnect();
		String id = buddy(ctx, b, "Chala");
		send(id, "Are you there");
		// Pushes are recorded as "sender->receiver".
		waitUntil(() -> backend.pushes.contains(a + "->" + b));
		XMPPConnection bc = login(b);
		bc.getChatManager().createChat(a + "@" + DOMAIN, null).sendMessage("Yes");
		waitUntil(() -> "Yes".equals(get(ctx, id, "lastmsg")));
		bc.disconnect();
		ChatDetailActivity admin = Robolectric.buildActivity(ChatDetailActivity.class,
				new Intent().putExtra("_id", buddy(ctx, "adminagerignacom", "Notices"))).setup().get();
		assertEquals(View.GONE, admin.findViewById(R.id.ly_message_box).getVisibility());
	}
}
