/*
 * Logs in through LoginActivity against the test chat server and backend, and checks what the app
 * keeps afterwards. account creates an account on the chat server only, named after a fresh
 * email's user name, and logIn fills and submits the form. Logging in finishes asynchronously, so
 * the tests wait either for the activity to finish or for a toast.
 */
package com.zentetor.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.tedinega.zentetor.R;
import com.zentetor.sns.helper.Url;
import com.zentetor.sns.helper.Utils;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	// an account on prosody only (name "Abebe Kebede") whose user name is that of a new email; returns the email
	static String account() throws Exception {
		// nanoTime makes the email, and so the generated user name, new on each call, so account
		// creation does not hit an existing name.
		String email = "li" + System.nanoTime() + "@mail.example";
		XMPPConnection c = connect();
		c.getAccountManager().createAccount(Utils.generateUserName(email), PASSWORD, new HashMap<>(Map.of("name", "Abebe Kebede")));
		c.disconnect();
		return email;
	}

	static LoginActivity logIn(String email, String password) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.login_email)).setText(email);
		((EditText) a.findViewById(R.id.login_password)).setText(password);
		a.findViewById(R.id.btn_login).performClick();
		return a;
	}

	@Test
	public void logInStoresProfileAndRegistersDevice() throws Exception {
		String email = account(), user = Utils.generateUserName(email);
		// The backend gets a phone number and a profile message before login, and the asserts
		// below expect to find them copied into the app's storage.
		post(Url.UserReg, "userID", user, "Phone", "251911");
		post(Url.Profile, "userId", user, "message", "Hi there", "image", "NOCHANGE");
		LoginActivity a = logIn(email, PASSWORD);
		// Both the activity finishing and the device registration on the backend are awaited,
		// since either may come last.
		waitUntil(() -> a.isFinishing() && backend.devices.containsKey(user));
		assertEquals(user, Utils.getUserJID(ctx));
		assertEquals("Abebe Kebede", Utils.getFullName(ctx));
		assertEquals("Hi there", Utils.getStatusMsg(ctx));
		assertEquals("251911", PreferenceManager.getDefaultSharedPreferences(ctx).getString("Phone", null));
		assertTrue(Utils.getXMPPConnection().isAuthenticated());
		// The device the backend registers for the user is the app's GCM registration id.
		assertEquals(Utils.getGCMRegID(ctx), backend.devices.get(user));

		// The forgotten-password link opens an ACTION_VIEW intent.
		a.findViewById(R.id.txt_forget_password).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void refusesEmptyFieldsAndWrongPassword_retryRegistersUnknownUser() throws Exception {
		logIn("", PASSWORD);
		assertEquals("Please fill all the required fields", ShadowToast.getTextOfLatestToast());
		// Both cases show the same text, so the toast is reset in between to keep the first one
		// from satisfying the second assertion.
		ShadowToast.reset();
		logIn("ab@mail.example", " ");
		assertEquals("Please fill all the required fields", ShadowToast.getTextOfLatestToast());
		String email = account();
		LoginActivity a = logIn(email, "wrong1");
		waitUntil(() -> "Invalid Email or Password".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password leaves no user JID stored.
		assertNull(Utils.getUserJID(ctx));

		// the chat login holds, the profile can't be had: the next tap logs in anew
		((EditText) a.findViewById(R.id.login_password)).setText(PASSWORD);
		// With the backend stopped, the tap fails with a toast. Servers.restart then gives an
		// empty backend that does not know the user, so the next successful login must register
		// it, as the getUser reply containing the name shows.
		backend.stop();
		a.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> "Can not process your request".equals(ShadowToast.getTextOfLatestToast()));
		backend = Servers.restart();
		a.findViewById(R.id.btn_login).performClick();
		waitUntil(a::isFinishing);
		assertEquals("Abebe Kebede", Utils.getFullName(ctx));
		assertTrue(post(Url.getUser, "userID", Utils.generateUserName(email)).contains("Abebe Kebede"));
	}
}
