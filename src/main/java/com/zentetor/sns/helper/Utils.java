/*
 * Shared static helpers and state for the app's screens. It has typed getters and setters over the
 * default SharedPreferences, the saved profile picture, the current XMPP connection with its
 * incoming-message listener, and time formatting for stories. The public static fields carry
 * values from one screen to the next and last only as long as the process. setXMPPConnection must
 * run before setListener and retrieveState_mode, because both read the stored connection.
 */
package com.zentetor.sns.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;

import com.zentetor.sns.DataProvider;
import com.zentetor.sns.MainActivity;
import com.zentetor.sns.StoryData;
import com.zentetor.sns.UserProfile;
import com.tedinega.zentetor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class Utils {

	// ContactViewActivity types
	public static final int NORMAL = 0;
	public static final int ADD = 1;
	public static final int SEARCH = 2;

	// request codes
	public static final int editNameCode = 101;
	public static final int editStatusCode = 102;
	public static final int editCommentCode = 103;
	public static final int myProfileRequestCode = 104;

	// getUserStory.php answers pages of 5 stories: Load more shows once a full page is listed
	public static final int StoryMinLimit = 4;

	// state the screens hand each other
	public static UserProfile currentView;
	public static String curChatJID = "";
	public static StoryData commentStory;
	public static String storyID;
	public static String whenComment;
	public static String comment;
	public static int commentTodelete;
	public static int CurrentStoryHit;
	public static int StoryLimit;
	public static String pendingComment = "";
	public static String AmharicTextEditText = "";
	public static Bitmap storyBm;
	public static String when;
	public static View.OnClickListener loadmoreClickListener;
	public static ImageManager avaterImageManager;
	public static ImageManager storyImageManger;

	private static XMPPConnection xmppConnection;
	private static XMPPConnection listenedConnection;

	/**
	 * Every preference below is read from the default preferences file, which is also where
	 * setListener looks up the ringtone.
	 */
	private static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	private static void put(String key, String value, Context ctx) {
		// commit writes synchronously, and its success flag is not checked.
		prefs(ctx).edit().putString(key, value).commit();
	}

	public static String getUserJID(Context ctx) {
		// This is null until a user is stored, while the name and status default to an empty
		// string.
		return prefs(ctx).getString("UserJID", null);
	}

	public static void setUserJID(String userJID, Context ctx) {
		put("UserJID", userJID, ctx);
	}

	public static String getFullName(Context ctx) {
		return prefs(ctx).getString("FullName", "");
	}

	public static void setFullName(String name, Context ctx) {
		put("FullName", name, ctx);
	}

	public static String getStatusMsg(Context ctx) {
		return prefs(ctx).getString("StatusMsg", "");
	}

	public static void setStatusMsg(String msg, Context ctx) {
		put("StatusMsg", msg, ctx);
	}

	public static String getPassword(Context ctx) {
		return prefs(ctx).getString("Password", null);
	}

	public static void setPassword(String password, Context ctx) {
		put("Password", password, ctx);
	}

	public static String getGCMRegID(Context ctx) {
		return prefs(ctx).getString("GCMRegID", null);
	}

	public static void setGCMRegID(String regID, Context ctx) {
		put("GCMRegID", regID, ctx);
	}

	public static void setEmail(String email, Context ctx) {
		put("Email", email, ctx);
	}

	public static void setPhone(String phone, Context ctx) {
		put("Phone", phone, ctx);
	}

	public static int getRegType(Context ctx) {
		// Returns 0 when no registration type has been stored.
		return prefs(ctx).getInt("RegType", 0);
	}

	public static void setRegType(int type, Context ctx) {
		prefs(ctx).edit().putInt("RegType", type).commit();
	}

	public static boolean getOneTimeSync(Context ctx) {
		return prefs(ctx).getBoolean("OneTimeSync", false);
	}

	public static void setOneTimeSync(boolean sync, Context ctx) {
		prefs(ctx).edit().putBoolean("OneTimeSync", sync).commit();
	}

	public static void setFBlogin(boolean fb, Context ctx) {
		prefs(ctx).edit().putBoolean("FBlogin", fb).commit();
	}

	// the picture MyProfileActivity keeps
	public static Bitmap getProfilePicture(Context ctx) {
		// Returns null when no picture has been saved or the file can't be decoded.
		return BitmapFactory.decodeFile(new File(ctx.getFilesDir(), "profile.png").getPath());
	}

	public static void setProfilePicture(Bitmap bm, Context ctx) throws Exception {
		// Overwrites any earlier picture, and the stream is closed even when the write throws.
		FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "profile.png"));
		try {
			out.write(BmpToByte(bm));
		} finally {
			out.close();
		}
	}

	// the XMPP user name of an email: lower case, without '@' and '.'
	public static String generateUserName(String email) {
		return email.toLowerCase(Locale.US).replace("@", "").replace(".", "");
	}

	public static XMPPConnection getXMPPConnection() {
		return xmppConnection;
	}

	public static void setXMPPConnection(XMPPConnection connection) {
		xmppConnection = connection;
	}

	// stores incoming chat messages and raises their notification, once per connection
	public static void setListener(Context context) {
		final XMPPConnection connection = xmppConnection;
		// A null means there is no connection yet, and the same connection as before already has
		// its listeners, so a repeat call adds no duplicates.
		if (connection == null || connection == listenedConnection) {
			return;
		}
		listenedConnection = connection;
		// a closed connection drops its packet listeners: set them again when it logs in anew
		connection.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void connectionClosed() {
				// This clears only if no newer connection has been listened to since.
				if (listenedConnection == connection) {
					listenedConnection = null;
				}
			}
		});
		// The application context is kept because the listener can outlive the activity that
		// called this.
		final Context ctx = context.getApplicationContext();
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				// Chat packets without a body are neither stored nor notified.
				if (message.getBody() == null) {
					return;
				}
				// The resource part is dropped, so user@host/phone is stored as user@host
				// whichever device sent the message.
				String from = StringUtils.parseBareAddress(message.getFrom());
				ContentValues values = new ContentValues(5);
				values.put("type", DataProvider.MessageType.INCOMING.ordinal());
				values.put("message", message.getBody());
				values.put("senderJID", from);
				values.put("receiverJID", getUserJID(ctx));
				// The time is stored as epoch milliseconds in text form.
				values.put("time", String.valueOf(System.currentTimeMillis()));
				ctx.getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, values);
				Dlog.i("AG-SNS", "Message received from " + from);

				// No notification is raised when the sender equals curChatJID, and since that
				// field starts empty, every sender notifies by default.
				if (!from.equals(curChatJID)) {
					// The ringtone is a raw resource path inside this package and defaults to
					// ring_bell.
					String ringtone = prefs(ctx).getString("listRingtone", "raw/ring_bell");
					PendingIntent intent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class), 0);
					// The notification is posted under one fixed id, so each new message replaces
					// the previous one instead of stacking.
					Notification notification = new Notification.Builder(ctx)
							.setSmallIcon(R.drawable.ic_action_chat)
							.setContentTitle(StringUtils.parseName(from))
							.setContentText(message.getBody())
							.setContentIntent(intent)
							.setAutoCancel(true)
							.setSound(Uri.parse("android.resource://com.zentetor.sns/" + ringtone))
							.getNotification();
					((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1238, notification);
				}
			}
		}, new MessageTypeFilter(Message.Type.chat));
	}

	// 1 when that buddy is available, else 0
	public static int retrieveState_mode(String jid) {
		XMPPConnection connection = xmppConnection;
		// A missing or unauthenticated connection counts as unavailable.
		if (connection == null || !connection.isAuthenticated()) {
			return 0;
		}
		return connection.getRoster().getPresence(jid).isAvailable() ? 1 : 0;
	}

	public static int dipToPixels(Context ctx, int dip) {
		// For example, 10 dip at density 1.5 gives 15 pixels, and the cast drops any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, ctx.getResources().getDisplayMetrics());
	}

	public static byte[] BmpToByte(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Times are kept to the minute, so a time formatted by getCurrentTime and parsed back by
	 * getDisplayTime loses its seconds.
	 */
	private static final String timeFormat = "yyyy-MM-dd HH:mm";

	// the time of a story, as getDisplayTime(String) reads it
	public static String getCurrentTime(long millis) {
		// The time is formatted in the device's default time zone.
		return new SimpleDateFormat(timeFormat, Locale.US).format(new Date(millis));
	}

	public static String getDisplayTime(String time) {
		try {
			return getDisplayTime(new SimpleDateFormat(timeFormat, Locale.US).parse(time));
		} catch (Exception e) {
			// Text that doesn't parse in this format is returned as it came.
			return time;
		}
	}

	// the time for today, else the date
	public static String getDisplayTime(Date date) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// This compares day strings in the default zone. A time on the same day shows as, for
		// example, 14:05, and any other day, including yesterday, shows day, month abbreviation
		// and year.
		if (day.format(date).equals(day.format(new Date()))) {
			return new SimpleDateFormat("HH:mm", Locale.US).format(date);
		}
		return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(date);
	}
}
