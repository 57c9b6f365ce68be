/*
 * sets up MainActivity and prints its action bar tab count and each visible, non-empty text in its
 * view tree; then creates and signs in a user, pauses and resumes the activity, waits for an
 * authenticated XMPP connection and prints both again
 */
package com.zentetor.sns;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.sns.helper.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// The README's start: MainActivity in Robolectric against prosody and the backend replacement on 127.0.0.1,
// printing what its screen shows, signed out and then signed in
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		print("Signed out", controller.get());
		String user = newUser("Abebe Kebede");
		signIn(user, "Abebe Kebede");
		controller.pause().resume();
		waitUntil(() -> Utils.getXMPPConnection() != null && Utils.getXMPPConnection().isAuthenticated());
		print("Signed in as " + user, controller.get());
	}

	private static void print(String state, MainActivity activity) {
		System.out.println("== " + state + ": " + activity.getSupportActionBar().getTabCount() + " tabs");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * depth-first, children in order; a view that is not VISIBLE stops the walk there, so nothing
	 * under a hidden or gone group is printed
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Button and EditText extend TextView, so they are printed too, tagged by their class name
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
