/*
 * Preference dialog that logs the user out when its positive button is pressed. It closes any open
 * Facebook session and clears its token, then posts the current user's id to the server's
 * GCMUserUnreg address in the background. Finally it resets the stored login settings and deletes
 * the local database.
 */
package com.zentetor.sns.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.facebook.Session;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CustomDialogPreference extends DialogPreference implements
		DialogInterface.OnClickListener {

	private Context cxt;

	public CustomDialogPreference(Context oContext, AttributeSet attrs) {
		super(oContext, attrs);

		cxt = oContext;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (which == DialogInterface.BUTTON_POSITIVE) {
			onClickLogout();
		}
	}

	private void onClickLogout() {

		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}

		// The JID is read as the task argument before setUserJID clears it below.
		new deleteGCM().execute(Utils.getUserJID(cxt));

		Utils.setUserJID(null, cxt);
		Utils.setFBlogin(false, cxt);
		Utils.setRegType(0, cxt);
		Utils.setOneTimeSync(false, cxt);
		Utils.setGCMRegID(null, cxt);
		cxt.deleteDatabase("zentetor_sns.db");
	}

	class deleteGCM extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("userID", params[0]));
			postParameters.add(new BasicNameValuePair("remark", "Android"));

			CustomHttpClient httpClient = new CustomHttpClient();

			// Server failures are ignored, and the local logout steps run regardless because this
			// task is asynchronous.
			try {
				httpClient.executeHttpPost(Url.Server + Url.GCMUserUnreg, postParameters);
			} catch (Exception e) {
			}

			return null;
		}
	}
}
