/*
 * Inserts messages through the app's content provider and checks what each buddy's profile row
 * keeps: the last message, its time and a count. It then checks that a profile URI with an id
 * appended updates or queries only that buddy's row. The ids returned by ChatTest.buddy feed both
 * chat and the profile URIs.
 */
package com.zentetor.sns;

import static com.zentetor.sns.DataProvider.MessageType.INCOMING;
import static com.zentetor.sns.DataProvider.MessageType.OUTGOING;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;

public class DataProviderTest extends AppTest {

	/**
	 * The buddy's JID goes into senderJID for incoming messages and into receiverJID otherwise,
	 * and the type is stored as the enum ordinal.
	 */
	void message(DataProvider.MessageType type, String buddy, String text, String time) {
		ContentValues v = new ContentValues();
		v.put("type", type.ordinal());
		v.put("message", text);
		v.put(type == INCOMING ? "senderJID" : "receiverJID", buddy + "@" + DOMAIN);
		v.put("time", time);
		ctx.getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, v);
	}

	/**
	 * Joins lastmsg, lastmsgday and count with spaces, so "in again 150 2" reads as text "in
	 * again", time 150, count 2.
	 */
	String chat(String id) {
		return ChatTest.get(ctx, id, "lastmsg") + " " + ChatTest.get(ctx, id, "lastmsgday") + " " + ChatTest.get(ctx, id, "count");
	}

	@Test
	public void messagesUpdateTheirBuddyRowUrisSelectOneRow() {
		String x = ChatTest.buddy(ctx, "xena", "Xena");
		String y = ChatTest.buddy(ctx, "yared", "Yared");
		message(INCOMING, "xena", "in", "100");
		message(INCOMING, "xena", "in again", "150");
		message(OUTGOING, "yared", "out", "200");
		// Two incoming messages for xena give a count of 2 with the later one as last, while the
		// outgoing one for yared leaves its count at 0.
		assertEquals("in again 150 2", chat(x));
		assertEquals("out 200 0", chat(y));

		ContentResolver cr = ctx.getContentResolver();
		ContentValues zero = new ContentValues();
		zero.put("count", 0);
		// The update by yared's id must touch exactly one row and leave xena's untouched.
		assertEquals(1, cr.update(Uri.withAppendedPath(DataProvider.CONTENT_URI_PROFILE, y), zero, null, null));
		assertEquals("in again 150 2", chat(x));
		// Querying xena's row with yared's JID as the selection finds nothing, so both the id and
		// the selection are applied.
		assertEquals(0, cr.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_PROFILE, x), null, "JID = ?",
				new String[] { "yared@" + DOMAIN }, null).getCount());
	}
}
