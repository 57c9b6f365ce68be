/*
 * Signs up through SignUpActivity and checks the stored credentials, the backend's record, the
 * admin buddy on the chat server and then the refusals. signUp sets the SIM country to Ethiopia
 * before setup and waits for "+251" to appear as the phone code. It then types only as many fields
 * as it is given, in the order of ids. A refusal shows as a toast, and success as the activity
 * finishing.
 */
package com.zentetor.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.tedinega.zentetor.R;
import com.zentetor.sns.helper.Url;
import com.zentetor.sns.helper.Utils;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignUpTest extends AppTest {

	// SignUpActivity on a SIM of Ethiopia, with name, email, password, phone, country code typed and Sign up clicked
	static SignUpActivity signUp(String... fields) throws Exception {
		ActivityController<SignUpActivity> c = Robolectric.buildActivity(SignUpActivity.class);
		// The SIM country must be set before setup, and the wait below covers the phone code being
		// filled after setup returns.
		shadowOf(c.get().getSystemService(TelephonyManager.class)).setSimCountryIso("et");
		SignUpActivity a = c.setup().get();
		waitUntil(() -> "+251".equals(((EditText) a.findViewById(R.id.reg_phone_code)).getText().toString()));
		int[] ids = { R.id.reg_fullname, R.id.reg_email, R.id.reg_password, R.id.reg_phone, R.id.reg_phone_code };
		// Fields beyond the count given keep what the activity put there, so with four fields the
		// country code stays "+251".
		for (int i = 0; i < fields.length; i++) {
			((EditText) a.findViewById(ids[i])).setText(fields[i]);
		}
		a.findViewById(R.id.btnRegister).performClick();
		return a;
	}

	@Test
	public void signUpMakesAccountWithAdminBuddyAndBackendUser() throws Exception {
		String email = "su" + System.nanoTime() + "@mail.example";
		String user = Utils.generateUserName(email);
		SignUpActivity a = signUp("Abebe Kebede", email, PASSWORD, "911223344");
		waitUntil(a::isFinishing);
		assertEquals(user, Utils.getUserJID(ctx));
		assertEquals("Abebe Kebede", Utils.getFullName(ctx));
		assertEquals(PASSWORD, Utils.getPassword(ctx));
		// A user who signed up is stored with registration type 2.
		assertEquals(2, Utils.getRegType(ctx));
		JSONObject u = new JSONObject(post(Url.getUser, "userID", user));
		assertEquals("Abebe Kebede", u.getString("name"));
		// The backend's phone joins code and number without the plus: "+251" and "911223344" give
		// "251911223344".
		assertEquals("251911223344", u.getString("Phone"));
		XMPPConnection c = login(user);
		// The new account's roster holds the admin buddy.
		assertNotNull(c.getRoster().getEntry("adminagerignacom@" + DOMAIN));
		c.disconnect();

		SignUpActivity again = signUp("Other Name", email, PASSWORD);
		waitUntil(() -> "Invalid email. Email already registered".equals(ShadowToast.getTextOfLatestToast()));
		// The same email again is refused, and the first user's stored name is kept.
		assertFalse(again.isFinishing());
		assertEquals("Abebe Kebede", Utils.getFullName(ctx));

		// a cleared country code is no crash; the backend's refusal is no success
		String other = "su" + System.nanoTime() + "@mail.example";
		// The user name of the second email is registered on the backend beforehand, so the
		// backend refuses it; the empty fifth field clears the country code.
		post(Url.UserReg, "userID", Utils.generateUserName(other));
		SignUpActivity refused = signUp("Other Name", other, PASSWORD, "911223344", "");
		waitUntil(() -> "User Registration failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(refused.isFinishing());
		// The earlier user stays signed in.
		assertEquals(user, Utils.getUserJID(ctx));
	}

	@Test
	public void badInputIsRefused() throws Exception {
		String fill = "Please fill all the required fields";
		// Each row holds a name, email, password and the expected toast; " " counts as empty and
		// "Abe " and "12345 " as too short, so input is trimmed before these checks.
		String[][] cases = { { "", "ab@mail.example", PASSWORD, fill }, { "Abebe", " ", PASSWORD, fill },
				{ "Abebe", "ab@mail.example", " ", fill }, { "Abe ", "ab@mail.example", PASSWORD, "Name must be a minimum length of 4 or more" },
				{ "Abebe", "ab@mail", PASSWORD, "Invalid Email address" },
				{ "Abebe", "ab@mail.example", "12345 ", "Minimum password length must be 6 or more" } };
		for (String[] c : cases) {
			signUp(c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// None of the refusals opens a dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
