/*
 * drives UserStoryView and the screens it opens against the local HTTP backend. stories() seeds
 * users, stories, comments and likes through post(), and open() starts the activity for one user,
 * then waits until its Story_Adapter holds the expected number of rows. row(), text() and swipe()
 * build, search and touch rendered rows, and the tests check the outcome both on screen and in
 * what getUserStory.php answers. open() sets the shared view and adapter fields, so it must run
 * before row(); stories() sets owner and fan, which list() also reads.
 */
package com.zentetor.sns;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.sns.helper.Url;
import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import backend.Backend;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StoriesTest extends AppTest {

	String owner, fan;
	ActivityController<UserStoryView> view;
	Story_Adapter adapter;

	// owner's n stories; on the newest: a comment of the owner, then likes and comments of fan
	String stories(int n, int likes, int comments) throws Exception {
		fan = newUser("Fan Fana");
		owner = newUser("Owner Story");
		// with image NOCHANGE the backend keeps the profile picture as it is, and only the name
		// and status change, which the first test reads back
		post(Url.Profile, "userId", owner, "userName", "Owner Story", "message", "Hi there", "image", "NOCHANGE");
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// an 8x8 bitmap compressed to JPEG gives a real image for each story, sent base64-encoded
		Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		long t = System.currentTimeMillis();
		for (int i = 0; i < n; i++) {
			// story i is sent with when t - i, so story 0 is the newest, and a newest-first page
			// starts with it
			post(Url.Story, "userId", owner, "image", Base64.getEncoder().encodeToString(jpg.toByteArray()), "when", "" + (t - i));
		}
		// the first object of the page is the newest story's own row; its comment rows follow it
		String id = new JSONArray(page(owner)).getJSONObject(0).getString("ID");
		// the owner's comment is at t and the fan's entries at t+1 onwards, so in oldest-first
		// order "Mine" comes first
		post(Url.StoryComment, "storyID", id, "userId", owner, "comment", "Mine", "whenComment", "" + t);
		for (int i = 0; i < likes + comments; i++) {
			// the first likes entries are "#LIKE#" markers and the rest are texts "c"+i;
			// stories(1, 4, 6) gives four likes and the comments c4 to c9
			post(Url.StoryComment, "storyID", id, "userId", fan, "comment", i < likes ? "#LIKE#" : "c" + i, "whenComment", "" + (t + i + 1));
		}
		return owner;
	}

	static String page(String user) throws Exception {
		// the backend uses limit as the number of stories to skip, so 0 asks for the first page
		return post(Url.GetUserStory, "userId", user, "limit", "0");
	}

	UserStoryView open(String user, int rows) throws Exception {
		view = Robolectric.buildActivity(UserStoryView.class, new Intent(ctx, UserStoryView.class).putExtra("userId", user)).setup();
		adapter = (Story_Adapter) ((ListView) view.get().findViewById(R.id.user_story_list)).getAdapter();
		waitUntil(() -> adapter.getCount() == rows);
		return view.get();
	}

	View row(int i) {
		// a null convertView makes the adapter build a fresh row, so a row taken after a click
		// shows current data while an older row View may not
		return adapter.getView(i, null, null);
	}

	// the first TextView under v whose text contains s
	static TextView text(View v, String s) {
		// pre-order search: v itself first, then its children depth-first, and the first match
		// wins
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = text(((ViewGroup) v).getChildAt(i), s);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	// swipes the comment row of t from x 100 to x, in two moves; its delete icon
	static View swipe(TextView t, int x) {
		// the comment's parent is the row line, and the swipe is sent to that line's own parent;
		// all events use y 5
		ViewGroup line = (ViewGroup) t.getParent();
		((View) line.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 5, 0));
		((View) line.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 20, 5, 0));
		((View) line.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 5, 0));
		return line.getChildAt(2);
	}

	@Test
	public void storiesShowPageByPageAndLikeToggles() throws Exception {
		// Backend.PAGE is 5, so six stories with one like by the fan; the first page holds five of
		// them
		signIn(stories(Backend.PAGE + 1, 1, 0), "Owner Story");
		UserStoryView a = open(owner, Backend.PAGE);
		assertEquals("Owner Story", ((TextView) a.findViewById(R.id.profile_name)).getText().toString());
		assertEquals("Hi there", ((TextView) a.findViewById(R.id.profile_status_msg)).getText().toString());
		View row = row(0);
		assertNotNull(text(row, "Fan Fana"));
		assertNotNull(text(row, "Mine"));
		ImageView photo = row.findViewById(R.id.story_mainimage);
		// the story photo loads asynchronously, so the test waits for a drawable before clicking
		waitUntil(() -> photo.getDrawable() != null);

		row.findViewById(R.id.story_btnlike).performClick();
		assertNotNull(text(row(0), "Owner Story,"));
		// splitting on "#LIKE#" gives one piece more than there are markers, so 3 means the fan's
		// like plus the owner's new one
		waitUntil(() -> page(owner).split("#LIKE#").length == 3);
		row.findViewById(R.id.story_btnlike).performClick();
		assertNull(text(row(0), "Owner Story,"));
		// back to 2 pieces: the second tap removed only the owner's like
		waitUntil(() -> page(owner).split("#LIKE#").length == 2);

		// another user's stories opened from here, then back: Load more is this screen's again
		view.pause();
		Robolectric.buildActivity(UserStoryView.class, new Intent(ctx, UserStoryView.class).putExtra("userId", fan)).setup().pause();
		view.resume();
		// a second tap while the page loads adds nothing
		View more = row(Backend.PAGE - 1).findViewById(R.id.storyLoadMore);
		more.performClick();
		more.performClick();
		waitUntil(() -> adapter.getCount() == Backend.PAGE + 1);
		// the pause and the looper idle give a load started by the second tap time to arrive
		// before the count is checked again
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Backend.PAGE + 1, adapter.getCount());
		// skipping PAGE stories leaves the sixth, oldest story first, which must be the adapter's
		// item 5
		assertEquals(new JSONArray(post(Url.GetUserStory, "userId", owner, "limit", "" + Backend.PAGE)).getJSONObject(0)
				.getString("ID"), adapter.getItem(Backend.PAGE).getStoryId());
	}

	@Test
	public void reloadShowsWhenTheStoriesCannotBeLoaded() throws Exception {
		String user = newUser("Bad Story");
		signIn(user, "Bad Story");
		// a story with a malformed time makes getUserStory.php answer 500 for this user only
		post(Url.Story, "userId", user, "image", "", "when", "1");
		post(Url.Story, "userId", user, "image", "", "when", "not a time");
		// no rows are expected, since loading this user's stories fails
		UserStoryView a = open(user, 0);
		waitUntil(() -> a.findViewById(R.id.btnUserStoryReload).getVisibility() == View.VISIBLE);
	}

	@Test
	public void commentIsWrittenSentAndDeleted() throws Exception {
		stories(1, 0, 0);
		signIn(fan, "Fan Fana");
		UserStoryView a = open(owner, 1);
		row(0).findViewById(R.id.story_btncomment).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		// the comment button starts an activity whose requestCode extra must equal
		// Utils.editCommentCode
		assertEquals(Utils.editCommentCode, edit.getIntExtra("requestCode", 0));
		// the editor is built here from the captured intent, because the started activity is only
		// recorded, not run
		GenericEditorActivity e = Robolectric.buildActivity(GenericEditorActivity.class, edit).setup().get();
		((EditText) e.findViewById(R.id.txtEdit)).setText("Nice one");
		e.findViewById(R.id.btnSave).performClick();
		assertTrue(e.isFinishing());
		// pausing and resuming the story screen stands for coming back to it from the editor
		view.pause().resume();
		View row = row(0);
		waitUntil(() -> page(owner).contains("Nice one"));
		// the owner's comment is not the fan's to delete
		assertEquals(View.GONE, swipe(text(row, "Mine"), 10).getVisibility());
		View delete = swipe(text(row, "Nice one"), 10);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// a freshly built row must no longer show the deleted comment
		assertNull(text(row(0), "Nice one"));
		waitUntil(() -> !page(owner).contains("Nice one"));
	}

	// a list of CommentView or LikeView: count rows, one name each, the name opens fan's stories
	ListView list(android.app.Activity s, int count) {
		ListView lv = s.findViewById(R.id.story_list);
		assertEquals(count, lv.getAdapter().getCount());
		// row 0 is passed as convertView for row 1, so a recycled view still has to show exactly
		// one name
		ViewGroup r = (ViewGroup) lv.getAdapter().getView(1, lv.getAdapter().getView(0, null, lv), lv);
		assertEquals(1, r.getChildCount());
		text(r, "Fan Fana").performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(UserStoryView.class.getName(), i.getComponent().getClassName());
		assertEquals(fan, i.getStringExtra("userId"));
		return lv;
	}

	@Test
	public void allCommentsAndAllLikesOfAStory() throws Exception {
		// the comment list expects 7 rows: "Mine" plus c4 to c9; the like list expects 4
		signIn(stories(1, 4, 6), "Owner Story");
		UserStoryView a = open(owner, 1);
		text(row(0), "4 Likes").performClick();
		// tapping the count stores the clicked story in Utils.commentStory, the same object as the
		// adapter's item
		assertSame(adapter.getItem(0), Utils.commentStory);
		list(Robolectric.buildActivity(LikeView.class, shadowOf(a).getNextStartedActivity()).setup().get(), 4);
		text(row(0), "4 Comments").performClick();
		ListView lv = list(Robolectric.buildActivity(CommentView.class, shadowOf(a).getNextStartedActivity()).setup().get(), 7);
		// the owner may delete the fan's comment on the own story
		View delete = swipe(text(lv.getAdapter().getView(1, null, lv), "c4"), 190);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals(6, lv.getAdapter().getCount());
		// the quotes match the JSON string value "c4" exactly, not some longer text that contains
		// it
		waitUntil(() -> !page(owner).contains("\"c4\""));
	}
}
