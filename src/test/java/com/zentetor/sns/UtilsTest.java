/*
 * checks three helpers: a user name derived from an email, the displayed form of a time, and how a
 * missing picture and an unknown endpoint fail
 */
package com.zentetor.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.zentetor.sns.helper.CustomHttpClient;
import com.zentetor.sns.helper.Url;
import com.zentetor.sns.helper.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class UtilsTest extends AppTest {

	@Test
	public void userNameFromEmail() {
		// the letters are lowercased, and '@' and '.' are removed
		assertEquals("adminagerignacom", Utils.generateUserName("Admin@Agerigna.com"));
	}

	@Test
	public void displayTimeIsTheTimeTodayElseTheDate() {
		Date now = new Date();
		String time = new SimpleDateFormat("HH:mm").format(now);
		assertEquals(time, Utils.getDisplayTime(now));
		// getCurrentTime turns milliseconds into a string that getDisplayTime formats the same way
		// as the Date
		assertEquals(time, Utils.getDisplayTime(Utils.getCurrentTime(now.getTime())));
		// GregorianCalendar months start at 0, so 2 is March
		Date past = new GregorianCalendar(2015, 2, 7, 9, 30).getTime();
		assertEquals("07 Mar 2015", Utils.getDisplayTime(past));
		assertEquals("07 Mar 2015", Utils.getDisplayTime(Utils.getCurrentTime(past.getTime())));
		// text that is not a time comes back unchanged
		assertEquals("soon", Utils.getDisplayTime("soon"));
	}

	@Test
	public void missingPictureAndEndpointAreFailures() {
		assertNull(CustomHttpClient.downloadFile(Url.Server + "pictures/missing.jpg"));
		// the backend answers 404 for an unknown endpoint, which post() surfaces as an IOException
		assertThrows(IOException.class, () -> post("missing.php"));
	}
}
