/*
 * Builds MainActivity signed out and signed in, and checks the layout, the tabs, the service
 * started and where the buttons and menu items lead. The signed-in test calls newUser and signIn
 * before building the activity, because the welcome screen is asserted gone right after setup.
 */
package com.zentetor.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;

import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTest {

	@Test
	public void signedOutShowsTheWelcomeScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotSame(Typeface.create("serif", Typeface.NORMAL), Typeface.SERIF);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_layout).getVisibility());
		// No tabs when signed out, against two when signed in.
		assertEquals(0, activity.getSupportActionBar().getTabCount());
		ShadowActivity shadow = shadowOf(activity);
		activity.findViewById(R.id.btnLogin).performClick();
		// Each click is followed by reading the next started activity, which consumes it, so the
		// sign-up check sees only the second start.
		assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btnSignUp).performClick();
		assertEquals(SignUpActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedInShowsTabsLogsInAndSyncs() throws Exception {
		String user = newUser("Abebe Kebede");
		signIn(user, "Abebe Kebede");
		Utils.setRegType(1, ctx);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.welcome_layout).getVisibility());
		assertEquals(2, activity.getSupportActionBar().getTabCount());
		// ContactService is started asynchronously, so the test peeks until one appears, then
		// checks that it was started with SyncALL.
		waitUntil(() -> shadowOf(ctx).peekNextStartedService() != null);
		assertEquals(ContactService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
		assertEquals(ContactService.SyncALL, ContactService.serviceType);
		assertTrue(Utils.getXMPPConnection().isAuthenticated());
		// The chat list is the fragment shown in the main container once signed in.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ChatFragment);

		ShadowActivity shadow = shadowOf(activity);
		// items and screens are paired by index: each menu item must start the activity at the
		// same position.
		int[] items = { R.id.action_add_chat, R.id.action_add_contact, R.id.action_settings, R.id.action_about };
		Class<?>[] screens = { NewChatActivity.class, AddContactActivity.class, SettingActivity.class, AboutActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadow.clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		}
	}
}
