package com.zentetor.sns;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zentetor.sns.db.DB;
import com.zentetor.sns.helper.Utils;

public class DataProvider extends ContentProvider {

	public static final Uri CONTENT_URI_MESSAGES = Uri.parse("content://com.zentetor.sns.provider/" + DB.TABLE_MESSAGES);
	public static final Uri CONTENT_URI_PROFILE = Uri.parse("content://com.zentetor.sns.provider/" + DB.TABLE_PROFILE);

	public enum MessageType {
		INCOMING, OUTGOING
	}

	private DB db;

	@Override
	public boolean onCreate() {
		db = new DB(getContext());
		return true;
	}

	// Logout deletes the database file: the helper is closed, so the next call creates a new empty one
	private DB db() {
		if (!getContext().getDatabasePath(db.getDatabaseName()).exists()) {
			db.close();
		}
		return db;
	}

	// the table's URI, which cursors watch
	private static Uri tableUri(Uri uri) {
		return DB.TABLE_MESSAGES.equals(uri.getPathSegments().get(0)) ? CONTENT_URI_MESSAGES : CONTENT_URI_PROFILE;
	}

	// a row _id appended to the URI selects that row
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		String row = DB.COL_ID + " = " + Long.parseLong(uri.getLastPathSegment());
		return selection == null ? row : row + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = db().getReadableDatabase().query(tableUri(uri).getLastPathSegment(), projection, where(uri, selection),
				selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase sdb = db().getWritableDatabase();
		long id = sdb.insert(tableUri(uri).getLastPathSegment(), null, values);
		if (tableUri(uri) == CONTENT_URI_MESSAGES) {
			// the buddy's conversation shows the message; an incoming one counts as unread unless that chat is open
			boolean incoming = values.getAsInteger(DB.COL_TYPE) == MessageType.INCOMING.ordinal();
			String buddy = values.getAsString(incoming ? DB.COL_SENDER_JID : DB.COL_RECEIVER_JID);
			String count = incoming && !buddy.equals(Utils.curChatJID) ? ", count = count + 1" : "";
			sdb.execSQL("update " + DB.TABLE_PROFILE + " set lastmsg = ?, lastmsgday = ?" + count + " where JID = ?",
					new Object[] { values.getAsString(DB.COL_MESSAGE), values.getAsString(DB.COL_TIME), buddy });
			getContext().getContentResolver().notifyChange(CONTENT_URI_PROFILE, null);
		}
		getContext().getContentResolver().notifyChange(tableUri(uri), null);
		return ContentUris.withAppendedId(tableUri(uri), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rows = db().getWritableDatabase().update(tableUri(uri).getLastPathSegment(), values, where(uri, selection),
				selectionArgs);
		getContext().getContentResolver().notifyChange(tableUri(uri), null);
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
