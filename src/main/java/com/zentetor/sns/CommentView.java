/*
 * Shows the comments of the story held in Utils.commentStory and lets the comment's author or the
 * story's owner delete a comment. getView rebuilds each row through commentLayout, which assembles
 * an icon, a clickable author name, the comment text and a hidden delete icon in code. A
 * horizontal swipe on a row the current user may delete shows or hides that icon. Tapping the icon
 * records the comment's time in Utils.whenComment and posts the removal from a background thread
 * via deleteComment. It then removes the comment from the shared list and replaces the adapter
 * through notifyDataSetC.
 */
package com.zentetor.sns;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zentetor.sns.helper.Comment;
import com.zentetor.sns.helper.CustomHttpClient;
import com.zentetor.sns.helper.Utils;
import com.zentetor.sns.helper.Url;
import com.tedinega.zentetor.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommentView extends SherlockFragmentActivity {
	private ActionBar actionBar;
	private Comment_Adapter m_adapter;
	private ListView lv;
	private ArrayList<Comment> m_orders;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_story);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle(getResources().getText(R.string.txt_Comments));
		actionBar.setIcon(R.drawable.ic_action_story_active);

		// Falls back to an empty list when no story is set, so the screen opens with no rows.
		m_orders = Utils.commentStory != null ? Utils.commentStory.getComment()
				: new ArrayList<Comment>();
		m_adapter = new Comment_Adapter(this, R.layout.list_item_comment,
				m_orders);
		lv = (ListView) findViewById(R.id.story_list);
		lv.setAdapter(m_adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	class Comment_Adapter extends ArrayAdapter<Comment> {

		private ArrayList<Comment> items;
		private Context context;
		private int resourceId;
		/**
		 * Collects each holder created, one per newly inflated row. Holders of recycled views are
		 * not added again.
		 */
		public ArrayList<StoryViewHolder> viewHolder = null;

		public Comment_Adapter(Context context, int sourceId,
				ArrayList<Comment> items) {
			super(context, sourceId, items);
			this.items = items;
			this.context = context;
			this.resourceId = sourceId;
			viewHolder = new ArrayList<StoryViewHolder>();
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View v = convertView;
			final Comment cmt = items.get(position);
			final StoryViewHolder viewHolder;

			// A row is inflated only when the list offers no view to recycle; otherwise the holder
			// stored in its tag is reused.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(resourceId, null);
				viewHolder = new StoryViewHolder();
				viewHolder.llayout = (LinearLayout) v
						.findViewById(R.id.story_commentlayout);
				v.setTag(viewHolder);
				this.viewHolder.add(viewHolder);
			} else
				viewHolder = (StoryViewHolder) v.getTag();

			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});

			// Old children are removed first because a recycled row still holds the layout of the
			// comment it showed before.
			viewHolder.llayout.removeAllViews();
			if (cmt != null) {
				View vl = commentLayout(cmt, Utils.commentStory.getId(), cmt.getWhen(),
						position, true);
				viewHolder.llayout.addView(vl);
			}
			return v;
		}

		private LinearLayout commentLayout(Comment cmt, String ownerId,
				String when, int sdPosition, boolean showIcon) {
			String name = cmt.getName();
			String comment = cmt.getComment();

			LinearLayout li = new LinearLayout(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			li.setOrientation(LinearLayout.HORIZONTAL);
			li.setLayoutParams(params);

			// The plain tag holds the Comment and a keyed tag holds the owner id; onTouch reads
			// both back from the view it receives.
			li.setTag(cmt);
			li.setTag(R.id.storyOwner_ll, ownerId);
			li.setOnTouchListener(new View.OnTouchListener() {
				// Kept per listener so the ACTION_DOWN x position is still known when later
				// ACTION_MOVE events arrive.
				int x_s;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Comment cm = (Comment) v.getTag();
					// Swipes act only when the current user's JID matches, ignoring case, either
					// the comment author's id or the story owner's id.
					if (cm.getId().equalsIgnoreCase(
							Utils.getUserJID(context))
							|| v.getTag(R.id.storyOwner_ll).toString()
									.equalsIgnoreCase(
											Utils.getUserJID(context))) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							x_s = (int) event.getX();
							break;
						case MotionEvent.ACTION_MOVE:
							// A move more than 50 px right of the touch-down point shows the
							// delete icon, and one more than 50 px left hides it; smaller moves
							// change nothing. Child 1 is the inner layout, and the icon is found
							// there as the view tagged with this Comment.
							if (((int) event.getX() - x_s) > 50) {
								((LinearLayout) v)
										.getChildAt(1)
										.findViewWithTag(cm).setVisibility(
												View.VISIBLE);
							}
							if ((x_s - (int) event.getX()) > 50) {
								((LinearLayout) v)
										.getChildAt(1)
										.findViewWithTag(cm).setVisibility(
												View.GONE);
							}
							break;
						}
					}
					// Returning true for every event, including ACTION_DOWN, makes the row keep
					// receiving the gesture's MOVE events.
					return true;
				}
			});

			ImageView img = new ImageView(li.getContext());
			img.setImageResource(R.drawable.ic_action_comment_withbg);

			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, Utils.dipToPixels(context, 25));
			params1.topMargin = Utils.dipToPixels(context, 5);
			img.setLayoutParams(params1);

			if (!showIcon)
				img.setVisibility(View.INVISIBLE);
			li.addView(img);

			LinearLayout li_1 = new LinearLayout(context);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			li_1.setOrientation(LinearLayout.HORIZONTAL);
			li_1.setLayoutParams(params2);

			TextView tv = new TextView(li_1.getContext());
			tv.setText(name);
			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params3.topMargin = Utils.dipToPixels(context, 5);
			tv.setLayoutParams(params3);
			tv.setTextColor(Color.parseColor("#A55200"));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setTextSize(14);

			// The author id is kept on the name view so its click handler can open that user's
			// story screen.
			tv.setTag(cmt.getId());
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, UserStoryView.class);
					intent.putExtra("userId", v.getTag().toString());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});

			li_1.addView(tv);

			TextView tv_2 = new TextView(li.getContext());
			tv_2.setText(comment);
			LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params4.leftMargin = Utils.dipToPixels(context, 5);
			params4.topMargin = Utils.dipToPixels(context, 5);
			tv_2.setLayoutParams(params4);
			tv_2.setTextColor(Color.parseColor("#000000"));
			li_1.addView(tv_2);

			ImageView imgdel = new ImageView(li.getContext());
			imgdel.setImageBitmap(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.ic_delete));
			LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
					Utils.dipToPixels(context, 20), Utils.dipToPixels(
							context, 20));
			imgdel.setLayoutParams(params5);
			// The tags mirror the row: the Comment itself, the owner id, the comment time, and the
			// list position that the click handler later uses as an index.
			imgdel.setTag(cmt);
			imgdel.setTag(R.id.storyOwner_iv, ownerId);
			imgdel.setTag(R.id.storyWhenOwner_iv, when);
			imgdel.setTag(R.id.storyPositionOwner_iv, sdPosition);
			imgdel.setVisibility(View.GONE);

			imgdel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Comment cm = (Comment) v.getTag();
					if (cm != null) {
						// deleteComment reads its parameters from static Utils fields, so
						// whenComment is set before the thread starts.
						Utils.whenComment = cm
								.getWhen();

						Runnable removeComment = new Runnable() {
							@Override
							public void run() {
								deleteComment();
							}
						};
						// The HTTP post runs on its own thread, off the UI thread. The local list
						// changes right away without waiting for the post's outcome.
						Thread thread = new Thread(null, removeComment,
								"removeComment");
						thread.start();

						// The stored position is parsed back to an int so that remove(int) deletes
						// by index; for position 2, the third comment of Utils.commentStory is
						// dropped.
						Utils.commentTodelete = Integer
								.parseInt(v.getTag(R.id.storyPositionOwner_iv).toString());

						Utils.commentStory.getComment().remove(
								Utils.commentTodelete);
						// A fresh adapter is built over the updated list instead of notifying the
						// current one.
						notifyDataSetC();
					}
				}
			});
			li_1.addView(imgdel);

			li.addView(li_1);

			return li;
		}

		public class StoryViewHolder {
			LinearLayout llayout;
		}
	}

	/**
	 * Sends the user JID, story id and comment time as form fields to the server's remove-comment
	 * URL. Any exception ends the call without a retry or report, and the parameter list is
	 * cleared either way.
	 */
	private void deleteComment() {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("userId", Utils
				.getUserJID(this)));
		postParameters.add(new BasicNameValuePair("storyID",
				Utils.storyID));
		postParameters.add(new BasicNameValuePair("whenComment",
				Utils.whenComment));

		try {
			new CustomHttpClient()
					.executeHttpPost(
							Url.Server + Url.RemoveComment,
							postParameters);
		} catch (Exception e) {
			return;
		} finally {
			postParameters.clear();
		}
	}

	/**
	 * Re-reads the story's comment list, or uses an empty list when there is no story, and sets a
	 * new Comment_Adapter on the list view, which redraws every row.
	 */
	private void notifyDataSetC() {
		m_orders = Utils.commentStory != null ? Utils.commentStory.getComment()
				: new ArrayList<Comment>();
		m_adapter = new Comment_Adapter(this, R.layout.list_item_comment,
				m_orders);
		lv = (ListView) findViewById(R.id.story_list);
		lv.setAdapter(m_adapter);
	}
}
