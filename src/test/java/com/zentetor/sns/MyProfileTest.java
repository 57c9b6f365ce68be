/*
 * Checks profile editing end to end: name and status through GenericEditorActivity, and picture
 * and story through a picker answered by a content provider defined here. edit and pick play the
 * user's part between MyProfileActivity starting an activity for result and receiving its answer,
 * using the intents Robolectric records. The backend's getUser reply confirms what was uploaded.
 * Gallery serves files from the cache folder, so a picture must be written there before pick names
 * it.
 */
package com.zentetor.sns;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.sns.helper.RoundedAvatarDrawable;
import com.zentetor.sns.helper.StoryService;
import com.zentetor.sns.helper.Url;
import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class MyProfileTest extends AppTest {

	// clicks view, saves the texts one by one in the editor it opens, hands the editor's result back
	static void edit(MyProfileActivity p, int view, int code, String... texts) throws Exception {
		p.findViewById(view).performClick();
		IntentForResult r = shadowOf(p).getNextStartedActivityForResult();
		// The request code of the started editor must match the code for the field clicked.
		assertEquals(code, r.requestCode);
		GenericEditorActivity e = Robolectric.buildActivity(GenericEditorActivity.class, r.intent).setup().get();
		// Each text is saved in turn in the same editor; an earlier one may be refused with a
		// toast, and only the last is expected to stick.
		for (String text : texts) {
			((EditText) e.findViewById(R.id.txtEdit)).setText(text);
			e.findViewById(R.id.btnSave).performClick();
		}
		// The editor may finish asynchronously, so the wait comes first, and then its result code
		// is passed back to p with the original intent.
		waitUntil(e::isFinishing);
		shadowOf(p).receiveResult(r.intent, shadowOf(e).getResultCode(), null);
	}

	static String text(Activity a, int view) {
		return ((TextView) a.findViewById(view)).getText().toString();
	}

	@Test
	public void nameAndStatusAreSavedAndShown() throws Exception {
		String user = newUser("Profile Person");
		signIn(user, "Profile Person");
		MyProfileActivity p = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		// "Abe" is refused with the length toast and "Abebe Person" is saved after it.
		edit(p, R.id.profile_name, Utils.editNameCode, "Abe", "Abebe Person");
		assertEquals("Name must be a minimum length of 4 or more.", ShadowToast.getTextOfLatestToast());
		edit(p, R.id.profile_status_msg, Utils.editStatusCode, "Busy now");
		assertEquals("Abebe Person", text(p, R.id.profile_name));
		assertEquals("Busy now", text(p, R.id.profile_status_msg));
		// After the edits the profile activity reports RESULT_OK, and the backend holds the new
		// name and status.
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		JSONObject u = new JSONObject(post(Url.getUser, "userID", user));
		assertEquals("Abebe Person", u.getString("name"));
		assertEquals("Busy now", u.getString("StatusMsg"));
	}

	// a gallery app: serves the pictures of the cache folder through openFile
	public static class Gallery extends ContentProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/**
		 * The picker path reads only through openFile, and these members return fixed values.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return "image/jpeg"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	// the picker p opened, answered with the picture as the gallery serves it
	static void pick(MyProfileActivity p, File picture) {
		Intent i = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, i.getAction());
		// The answer URI uses the authority "gallery", which the test must register for Gallery
		// before calling pick.
		shadowOf(p).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/" + picture.getName())));
	}

	@Test
	public void pictureAndStoryAreUploadedAndShown() throws Exception {
		String user = newUser("Picture Person");
		signIn(user, "Picture Person");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.getSupportActionBar().setSelectedNavigationItem(1);
		// The profile tab's layout appears only once its fragment is attached, hence the wait.
		waitUntil(() -> m.findViewById(R.id.profile_layout) != null);
		ImageView avatar = (ImageView) m.findViewById(R.id.profile_avatar);
		m.findViewById(R.id.profile_layout).performClick();
		IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
		MyProfileActivity p = Robolectric.buildActivity(MyProfileActivity.class, r.intent).setup().get();

		Robolectric.setupContentProvider(Gallery.class, "gallery");
		File jpg = new File(ctx.getCacheDir(), "pick.jpg");
		FileOutputStream out = new FileOutputStream(jpg);
		// A 7 by 9 JPEG lets the stored and displayed picture be recognised by its width of 7.
		Bitmap.createBitmap(7, 9, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		p.findViewById(R.id.profile_avatar).performClick();
		// A file that doesn't exist makes openFile throw, and the activity answers with a toast.
		pick(p, new File(ctx.getCacheDir(), "missing.jpg"));
		assertEquals("Can not open the picture", ShadowToast.getTextOfLatestToast());
		p.findViewById(R.id.profile_avatar).performClick();
		pick(p, jpg);
		waitUntil(() -> shadowOf(p).getResultCode() == Activity.RESULT_OK);
		assertEquals(7, Utils.getProfilePicture(ctx).getWidth());
		assertNotEquals("", new JSONObject(post(Url.getUser, "userID", user)).getString("Pic"));
		// Handing the result back to MainActivity makes it redraw the avatar with the new 7-wide
		// bitmap.
		shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertEquals(7, ((RoundedAvatarDrawable) avatar.getDrawable()).getBitmap().getWidth());

		p.findViewById(R.id.btnPostStory).performClick();
		pick(p, jpg);
		// Picking a story picture starts StoryService, and the test runs that service itself,
		// because Robolectric only records started services.
		Intent service = shadowOf(p).getAllStartedServices().stream()
				.filter(i -> i.getComponent().getClassName().equals(StoryService.class.getName())).findFirst().get();
		Robolectric.buildService(StoryService.class, service).create().startCommand(0, 0);
		p.findViewById(R.id.btnMyStories).performClick();
		Intent mine = shadowOf(p).getNextStartedActivity();
		assertEquals(UserStoryView.class.getName(), mine.getComponent().getClassName());
		assertEquals(user, mine.getStringExtra("userId"));
		// The backend's page for the user must show the photoPath before the list is built and
		// expected to load one entry.
		waitUntil(() -> StoriesTest.page(user).contains("photoPath"));
		ListView stories = (ListView) Robolectric.buildActivity(UserStoryView.class, mine).setup().get().findViewById(R.id.user_story_list);
		waitUntil(() -> stories.getAdapter().getCount() == 1);

		// an upload that fails is told; a service that never had a story ends quietly
		p.findViewById(R.id.btnPostStory).performClick();
		pick(p, jpg);
		// With the backend stopped, the service's upload fails and shows the network error toast.
		backend.stop();
		Robolectric.buildService(StoryService.class, shadowOf(p).getNextStartedService()).create().startCommand(0, 0);
		waitUntil(() -> "Error during saving data. Please check your network connection and try again.".equals(ShadowToast.getTextOfLatestToast()));
		backend = Servers.restart();
		// Clearing Utils.storyBm means a service built without an intent has no picture to send.
		Utils.storyBm = null;
		Robolectric.buildService(StoryService.class).create().destroy();
	}
}
