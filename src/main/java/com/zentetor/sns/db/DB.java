/*
 * Opens the app's local SQLite database, zentetor_sns.db at version 1, and creates a messages
 * table and a profile table when the database is first created. onCreate checks each table through
 * isTableExists before creating it. onUpgrade does nothing, so raising DATABASE_VERSION changes no
 * schema. The column and table names are public constants for other code to build queries with,
 * and CustomDialogPreference deletes this same file on logout.
 */
package com.zentetor.sns.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper {
	// Database
	private static final String DATABASE_NAME = "zentetor_sns.db";

	private static final int DATABASE_VERSION = 1;

	// JID, name, statusmsg, thumbnail image, type, time, message, lastmsgday,
	// lastmsg, available
	public static final String COL_ID = "_id";
	public static final String COL_JID = "JID";
	public static final String COL_NAME = "name";
	public static final String COL_STATUS_MSG = "statusmsg";
	public static final String COL_PIC = "pic";
	public static final String COL_TYPE = "type";
	public static final String COL_TIME = "time";
	public static final String COL_MESSAGE = "message";
	public static final String COL_LAST_MSG_DAY = "lastmsgday";
	public static final String COL_LAST_MSG = "lastmsg";
	public static final String COL_AVAILABE = "available";
	public static final String COL_COUNT = "count";
	public static final String COL_RECEIVER_JID = "receiverJID";
	public static final String COL_SENDER_JID = "senderJID";
	// Database Table
	public static final String TABLE_MESSAGES = "messages";
	public static final String TABLE_PROFILE = "profile";

	public DB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		if (!isTableExists(TABLE_MESSAGES, db)) {

			String CREATE_MESSAGES_TABLE = "create table " + TABLE_MESSAGES
					+ " (" + COL_ID + " integer primary key autoincrement, "
					+ COL_TYPE + " integer, " + COL_MESSAGE + " text, "
					+ COL_SENDER_JID + " text, " + COL_RECEIVER_JID
					+ " text, " + COL_TIME + " text);";
			db.execSQL(CREATE_MESSAGES_TABLE);
		}

		if (!isTableExists(TABLE_PROFILE, db)) {
			// JID is unique, so a second profile row with the same JID fails the constraint;
			// status, last message, availability and count get defaults when left out of an
			// insert.
			String CREATE_PROFILE_TABLE = "create table "
					+ TABLE_PROFILE + " (" + COL_ID
					+ " integer primary key autoincrement, " + COL_NAME
					+ " text, " + COL_JID + " text unique, " + COL_STATUS_MSG
					+ " text default '', " + COL_PIC + " BLOB, "
					+ COL_LAST_MSG_DAY + " text, " + COL_LAST_MSG
					+ " text default '', " + COL_AVAILABE
					+ " integer default 0, " + COL_COUNT
					+ " integer default 0);";
			db.execSQL(CREATE_PROFILE_TABLE);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Counts sqlite_master rows of type table with the given name; a null or closed database, or a
	 * null name, gives false without querying.
	 */
	boolean isTableExists(String tableName, SQLiteDatabase db) {
		boolean isExist = false;

		if (db == null || !db.isOpen()) {
			return false;
		}

		if (tableName == null) {
			return false;
		}
		Cursor cursor = db
				.rawQuery(
						"SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
						new String[] { "table", tableName });

		if (cursor != null) {

			// COUNT(*) returns exactly one row, so column 0 of the first row is the count.
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();
			if (count > 0) {
				isExist = true;
			}
		}

		return isExist;
	}
}
