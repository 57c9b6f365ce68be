// Stand-in for Google Cloud Messaging: no Google server here, the registration id is a UUID kept per install
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		String id = prefs.getString("regId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("regId", id).commit();
		}
		return id;
	}
}
