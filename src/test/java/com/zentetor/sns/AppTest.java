package com.zentetor.sns;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zentetor.sns.helper.CustomHttpClient;
import com.zentetor.sns.helper.Url;
import com.zentetor.sns.helper.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.Backend;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Runs the app under Robolectric against prosody and the backend replacement on 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static final String DOMAIN = "5e4c17cc-b2c8-4d38-be7e-05554ef8fc37";
	static final String PASSWORD = "secret1";
	static Backend backend;
	/**
	 * Appended to every new user name, so two accounts made in the same millisecond still get
	 * different names.
	 */
	private static int users;

	final Application ctx = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServers() {
		backend = Servers.start();
	}

	/**
	 * Utils and ContactService keep static state that lives on between tests in one JVM. Clearing
	 * it stops one test's connection, open chat or image managers from leaking into the next.
	 */
	@After
	public void resetShared() {
		// Disconnect before dropping the reference, or the old session stays open on prosody.
		if (Utils.getXMPPConnection() != null) {
			Utils.getXMPPConnection().disconnect();
		}
		Utils.setXMPPConnection(null);
		Utils.curChatJID = "";
		ContactService.ctx = null;
		Utils.avaterImageManager = null;
		Utils.storyImageManger = null;
	}

	// runs the main looper until cond holds, 20 s at most
	static void waitUntil(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs the tasks the app has posted to the main thread. Without it, callbacks from
			// background work never run and cond may never hold.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, so this is also the only way out of the loop besides cond.
				fail("timed out");
			}
			Thread.sleep(50);
		}
	}

	static XMPPConnection connect() throws Exception {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, DOMAIN));
		c.connect();
		return c;
	}

	static XMPPConnection login(String user) throws Exception {
		XMPPConnection c = connect();
		c.login(user, PASSWORD);
		return c;
	}

	// a new account on prosody and the backend; returns its user name
	static String newUser(String name) throws Exception {
		// For example, "Abebe Kebede" at a millisecond count ending in 123456, with users at 0,
		// gives "abebekebede1234560".
		String user = name.toLowerCase().replace(" ", "") + System.currentTimeMillis() % 1000000 + users++;
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("name", name);
		attributes.put("email", user + "@mail.example");
		XMPPConnection c = connect();
		c.getAccountManager().createAccount(user, PASSWORD, attributes);
		c.disconnect();
		// The backend learns of the user only through this post. The prosody account alone is not
		// enough for tests that call the backend.
		post(Url.UserReg, "userID", user);
		return user;
	}

	// the app signed in as user, as LoginActivity leaves it
	void signIn(String user, String name) {
		Utils.setUserJID(user, ctx);
		Utils.setPassword(PASSWORD, ctx);
		Utils.setFullName(name, ctx);
		Utils.setRegType(2, ctx);
	}

	/**
	 * fields are name, value pairs in order. An odd count throws on the last name.
	 */
	static String post(String endpoint, String... fields) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < fields.length; i += 2) {
			params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		return new CustomHttpClient().executeHttpPost(Url.Server + endpoint, params);
	}
}
