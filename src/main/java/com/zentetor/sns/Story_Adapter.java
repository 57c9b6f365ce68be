/*
 * Binds each StoryData to a story row showing author, avatar, time and main image, followed by a
 * comment area built in code from the story's likes and comments. getView inflates or reuses a row
 * through StoryViewHolder and rebuilds the comment area each time with the private layout
 * builders. Taps on like, comment and load-more go through the adapter's own onClick, which edits
 * the in-memory story list, refreshes the list and starts a background thread for the server call.
 * Values reach those threads and the launched activities through static fields in Utils, so each
 * network call reads whatever storyID, whenComment and comment were set last.
 */
package com.zentetor.sns;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.sns.helper.Comment;
import com.zentetor.sns.helper.CustomHttpClient;
import com.zentetor.sns.helper.ImageManager;
import com.zentetor.sns.helper.Like;
import com.zentetor.sns.helper.RoundedAvatarDrawable;
import com.zentetor.sns.helper.Utils;
import com.zentetor.sns.helper.Url;
import com.tedinega.zentetor.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Story_Adapter extends ArrayAdapter<StoryData> implements
		View.OnClickListener {
	/**
	 * Same list passed to the ArrayAdapter superclass, so edits made through it followed by
	 * notifyDataSetChanged show up in the rows.
	 */
	private ArrayList<StoryData> items;
	private Context context;
	private int resourceId;
	/**
	 * Chooses the avatar loading path: true uses a fresh ImageManager with a Url.Server-prefixed
	 * id, false uses the shared Utils.avaterImageManager with the bare profile id.
	 */
	private boolean singleUserView;

	/**
	 * Caches each row's child views in the row's tag so recycled rows skip the findViewById
	 * lookups.
	 */
	public class StoryViewHolder {
		TextView userName;
		LinearLayout llayout;
		ImageView userpic;
		TextView when;
		ImageView mainPic;
		ImageButton btnLike;
		ImageButton btnComment;
		Button btnLoadmore;
	}

	/**
	 * Gains one holder per inflated row, not per list position, because recycled rows reuse their
	 * existing holder.
	 */
	public ArrayList<StoryViewHolder> viewHolder = null;

	public Story_Adapter(Context context, int resourceId,
			ArrayList<StoryData> items, boolean singleUserView) {
		super(context, resourceId, items);
		// The shared image managers are created lazily and kept in Utils statics, so later adapter
		// instances reuse the first ones built.
		if (Utils.avaterImageManager == null) {
			Utils.avaterImageManager = new ImageManager(context, true);
		}

		if (Utils.storyImageManger == null) {
			Utils.storyImageManger = new ImageManager(context, false);
		}

		this.items = items;
		this.context = context;
		this.resourceId = resourceId;
		this.singleUserView = singleUserView;
		viewHolder = new ArrayList<StoryViewHolder>();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		StoryViewHolder viewHolder;
		final StoryData sd = items.get(position);

		if (v == null) {
			final LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resourceId, null);

			viewHolder = new StoryViewHolder();

			viewHolder.userpic = (ImageView) v
					.findViewById(R.id.story_userpic);
			viewHolder.userName = (TextView) v
					.findViewById(R.id.story_username);
			viewHolder.when = (TextView) v.findViewById(R.id.story_when);
			viewHolder.mainPic = (ImageView) v
					.findViewById(R.id.story_mainimage);
			viewHolder.llayout = (LinearLayout) v
					.findViewById(R.id.story_commentlayout);
			viewHolder.btnComment = (ImageButton) v
					.findViewById(R.id.story_btncomment);
			viewHolder.btnLike = (ImageButton) v
					.findViewById(R.id.story_btnlike);
			viewHolder.btnLoadmore = (Button) v
					.findViewById(R.id.storyLoadMore);

			v.setTag(viewHolder);
			this.viewHolder.add(viewHolder);
		} else {
			viewHolder = (StoryViewHolder) v.getTag();
		}
		v.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		// Load-more is hidden first because a recycled row may have been the last row earlier and
		// still show the button.
		if (sd != null) {
			viewHolder.btnLoadmore.setVisibility(View.GONE);

			// The button appears only on the last row and only when the list exceeds
			// Utils.StoryMinLimit; for a story count of 20 its tag becomes "TAG20" for the
			// load-more listener to read.
			if (items.size() > Utils.StoryMinLimit) {
				if (position == (items.size() - 1)) {
					viewHolder.btnLoadmore.setTag("TAG" + sd.getStoryCount());
					viewHolder.btnLoadmore.setVisibility(View.VISIBLE);
					viewHolder.btnLoadmore.setOnClickListener(this);
				}
			}

			// Tags hold the row position so onClick can parse it back and find the story in items.
			viewHolder.btnComment.setTag(position);
			viewHolder.btnComment.setOnClickListener(this);

			viewHolder.btnLike.setTag(position);
			viewHolder.btnLike.setOnClickListener(this);

			viewHolder.userName.setText(sd.getName());
			viewHolder.when.setText(Utils.getDisplayTime(sd.getWhen()));

			// A preloaded bitmap wins; otherwise the placeholder is set first so a recycled row
			// does not keep the previous author's avatar while loading.
			if (sd.getBitmap() != null) {
				viewHolder.userpic.setImageDrawable(new RoundedAvatarDrawable(
						sd.getBitmap()));
			} else {
				viewHolder.userpic
						.setImageResource(R.drawable.ic_action_social_person_default);
				if (singleUserView) {
					ImageManager im = new ImageManager(context, true);
					im.DisplayImage(Url.Server + sd.getProfileId(), 0,
							viewHolder.userpic);
				} else {
					Utils.avaterImageManager.DisplayImage(
							String.valueOf(sd.getProfileId()), 1,
							viewHolder.userpic);
				}
			}

			viewHolder.userName.setTag(sd.getId());
			viewHolder.userName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, UserStoryView.class);
					intent.putExtra("userId", v.getTag().toString());
					// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an
					// Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});

			if (sd.getBitmapPhoto() != null) {
				viewHolder.mainPic.setImageBitmap(sd.getBitmapPhoto());
			} else {
				Utils.storyImageManger.DisplayImage(Url.Server + sd.getImgUrl(), 0, viewHolder.mainPic);
			}

			// Cleared on every bind because a recycled row still holds the previous story's like
			// and comment views.
			viewHolder.llayout.removeAllViews();
			if (sd.getLike().size() > 0) {
				View vl = likeLayout(sd.getLike(), sd.getId(), position);
				viewHolder.llayout.addView(vl);
			}

			// With more than 5 comments, all but the last 3 collapse into one summary line; for 8
			// comments the summary reads 5 and the loop shows indexes 5 to 7. With 5 or fewer,
			// cmtsize 0 shows every comment.
			int cmtsize;
			// Only the first comment row shown gets a visible comment icon; later rows keep an
			// invisible one so their text lines up.
			boolean showIcon = true;
			if (sd.getComment().size() > 5) {
				cmtsize = sd.getComment().size() - 3;
				View vl = groupCommentLayout(cmtsize, position);
				viewHolder.llayout.addView(vl);
			} else {
				cmtsize = 0;
			}
			for (int i = cmtsize; i < sd.getComment().size(); i++) {

				View vl = commentLayout(sd.getComment().get(i), sd.getId(),
						sd.getWhenId(), position, showIcon);
				if (showIcon) {
					showIcon = false;
				}
				viewHolder.llayout.addView(vl);
			}
		}
		return v;
	}

	/**
	 * Builds the like line: under 4 likers, each name is a clickable text opening that user's
	 * stories, with commas after all but the last (A, B, C); 4 or more become one "N Likes" text
	 * that opens LikeView for the story at pos.
	 */
	private LinearLayout likeLayout(ArrayList<Like> lik, String ownerId,
			int pos) {

		LinearLayout li = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		li.setOrientation(LinearLayout.HORIZONTAL);
		li.setLayoutParams(params);
		li.setTag(R.id.storyOwner_ll, ownerId);

		ImageView img = new ImageView(li.getContext());
		img.setImageResource(R.drawable.ic_action_like_withbg);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				Utils.dipToPixels(context, 25));
		params1.topMargin = Utils.dipToPixels(context, 5);
		img.setLayoutParams(params1);
		li.addView(img);

		LinearLayout li_1 = new LinearLayout(context);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		li_1.setOrientation(LinearLayout.HORIZONTAL);
		li_1.setLayoutParams(params2);

		if (lik.size() < 4) {
			for (int i = 0; i < lik.size(); i++) {
				final TextView tv = new TextView(li_1.getContext());
				if ((i + 1) < lik.size()) {
					tv.setText(lik.get(i).getName() + ",");
				} else {
					tv.setText(lik.get(i).getName());
				}
				LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params3.topMargin = Utils.dipToPixels(context, 5);
				tv.setLayoutParams(params3);
				tv.setTextColor(Color.parseColor("#A55200"));
				tv.setTypeface(null, Typeface.BOLD);
				tv.setTextSize(14);
				tv.setTag(lik.get(i).getId());
				tv.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, UserStoryView.class);
						intent.putExtra("userId", v.getTag().toString());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				});
				li_1.addView(tv);
			}

		} else {
			final TextView tv = new TextView(li_1.getContext());
			tv.setText(lik.size() + " "
					+ context.getString(R.string.txt_Likes));

			tv.setTag(pos);

			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The boxed int tag is turned back into the position; Utils.commentStory must
					// be set before LikeView starts, since that is how the story is passed.
					int pos = Integer.parseInt(v.getTag().toString());
					Utils.commentStory = items.get(pos);

					Intent intent = new Intent(context, LikeView.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}

			});

			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params3.topMargin = Utils.dipToPixels(context, 5);
			tv.setLayoutParams(params3);
			tv.setTextColor(Color.parseColor("#A55200"));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setTextSize(14);

			li_1.addView(tv);

		}

		li.addView(li_1);

		return li;
	}

	/**
	 * Builds the summary line for hidden comments; count is how many are collapsed, and a tap
	 * stores the story and its id in Utils before opening CommentView.
	 */
	private LinearLayout groupCommentLayout(int count, int pos) {
		LinearLayout li = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		li.setOrientation(LinearLayout.HORIZONTAL);
		li.setLayoutParams(params);

		LinearLayout li_1 = new LinearLayout(context);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		li_1.setOrientation(LinearLayout.HORIZONTAL);
		li_1.setLayoutParams(params1);

		TextView tv = new TextView(li_1.getContext());
		tv.setText(count + " " + context.getString(R.string.txt_Comments));
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.topMargin = Utils.dipToPixels(context, 5);
		tv.setLayoutParams(params2);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.parseColor("#A55200"));
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextSize(14);
		tv.setTag(pos);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = Integer.parseInt(v.getTag().toString());
				Utils.commentStory = items.get(pos);
				Utils.storyID = items.get(pos).getStoryId();

				Intent intent = new Intent(context, CommentView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		li_1.addView(tv);
		li.addView(li_1);

		return li;

	}

	/**
	 * Builds one comment row: an icon, then an inner layout holding the clickable author name, the
	 * comment text and a hidden delete icon. The delete icon carries the Comment, owner id, when
	 * value and story position in its tags for the click handler.
	 */
	private LinearLayout commentLayout(Comment cmt, String ownerId,
			String when, int sdPosition, boolean showIcon) {
		String name = cmt.getName();
		String comment = cmt.getComment();

		LinearLayout li = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		li.setOrientation(LinearLayout.HORIZONTAL);
		li.setLayoutParams(params);
		li.setTag(cmt);
		li.setTag(R.id.storyOwner_ll, ownerId);
		// A leftward swipe toggles the delete icon, for the comment's author or the story owner only
		li.setOnTouchListener(new OnTouchListener() {
			// Per-row gesture state: x_s is the x coordinate at ACTION_DOWN and toggled keeps a
			// single swipe from toggling the icon more than once.
			int x_s;
			boolean toggled;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Comment cm = (Comment) v.getTag();
				// Both ids are compared with the current user's JID ignoring case; other users'
				// swipes change nothing.
				if (cm.getId().equalsIgnoreCase(Utils.getUserJID(context))
						|| v.getTag(R.id.storyOwner_ll).toString()
								.equalsIgnoreCase(Utils.getUserJID(context))) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						x_s = (int) event.getX();
						toggled = false;
						break;

					case MotionEvent.ACTION_MOVE:
						int mx = (int) event.getX();
						// len is positive when the finger moves left; past 50 raw pixels it
						// toggles, e.g. down at 200 and move to 140 gives 60.
						int len = x_s - mx;
						if (len > 50 && !toggled) {
							toggled = true;
							// Child 1 is the inner layout (child 0 is the icon); the delete icon
							// is found there by its tag, the same Comment object.
							int vis = ((LinearLayout) v)
									.getChildAt(1).findViewWithTag(cm)
									.getVisibility();
							if (vis == View.VISIBLE) {
								((LinearLayout) v)
										.getChildAt(1).findViewWithTag(cm)
										.setVisibility(View.GONE);
							} else {
								((LinearLayout) v)
										.getChildAt(1).findViewWithTag(cm)
										.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
				}
				// Returns true for every event, so this row keeps getting the MOVE events of the
				// gesture it started.
				return true;
			}
		});

		ImageView img = new ImageView(li.getContext());
		img.setImageResource(R.drawable.ic_action_comment_withbg);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				Utils.dipToPixels(context, 25));
		params1.topMargin = Utils.dipToPixels(context, 5);
		img.setLayoutParams(params1);
		// INVISIBLE rather than GONE keeps the icon's width, so later comments line up under the
		// first.
		if (!showIcon) {
			img.setVisibility(View.INVISIBLE);
		}
		li.addView(img);

		LinearLayout li_1 = new LinearLayout(context);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		li_1.setOrientation(LinearLayout.HORIZONTAL);
		li_1.setLayoutParams(params2);

		TextView tv = new TextView(li_1.getContext());
		tv.setText(name);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params3.topMargin = Utils.dipToPixels(context, 5);
		tv.setLayoutParams(params3);
		tv.setTextColor(Color.parseColor("#A55200"));
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextSize(14);
		// The commenter's id in the tag becomes the userId extra for UserStoryView.
		tv.setTag(cmt.getId());
		tv.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserStoryView.class);
				intent.putExtra("userId", v.getTag().toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

			}
		});
		li_1.addView(tv);

		TextView tv2 = new TextView(li.getContext());
		tv2.setText(comment);
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params4.leftMargin = Utils.dipToPixels(context, 5);
		params4.topMargin = Utils.dipToPixels(context, 5);
		tv2.setLayoutParams(params4);
		tv2.setTextColor(Color.parseColor("#000000"));
		li_1.addView(tv2);

		ImageView imgdel = new ImageView(li.getContext());
		imgdel.setImageBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_delete));
		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
				Utils.dipToPixels(context, 20), Utils.dipToPixels(context, 20));
		imgdel.setLayoutParams(params5);
		imgdel.setTag(cmt);
		imgdel.setTag(R.id.storyOwner_iv, ownerId);
		imgdel.setTag(R.id.storyWhenOwner_iv, when);
		imgdel.setTag(R.id.storyPositionOwner_iv, sdPosition);
		// Stays hidden until an allowed user swipes the row left.
		imgdel.setVisibility(View.GONE);
		imgdel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Comment cm = (Comment) v.getTag();

				if (cm != null) {
					// The story position goes into Utils.commentTodelete; the comment is removed
					// from the local list by object and the list refreshed before the server call.
					Utils.commentTodelete = Integer.parseInt(v.getTag(
							R.id.storyPositionOwner_iv).toString());
					items.get(Utils.commentTodelete).getComment().remove(cm);
					notifyDataSetC();
					// whenComment and storyID must be set before the thread starts, since
					// deleteComment reads them from Utils on that thread.
					Utils.whenComment = cm.getWhen();
					Utils.storyID = items.get(Utils.commentTodelete)
							.getStoryId();
					Runnable removeComment = new Runnable() {
						@Override
						public void run() {
							deleteComment();
						}
					};
					Thread thread = new Thread(
							null,
							removeComment,
							"removeComment");
					thread.start();
				}
			}
		});
		li_1.addView(imgdel);
		li.addView(li_1);

		return li;
	}

	private void notifyDataSetC() {
		this.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.story_btncomment) {
			// The editor learns which story to comment on only through Utils.CurrentStoryHit.
			Utils.CurrentStoryHit = Integer.parseInt(v.getTag().toString());
			Intent intent = new Intent(context, GenericEditorActivity.class);
			intent.putExtra("requestCode", Utils.editCommentCode);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (v.getId() == R.id.story_btnlike) {
			Utils.CurrentStoryHit = Integer.parseInt(v.getTag().toString());

			// Like toggle: a new Like for the current user is built up front, stamped with the
			// current time in milliseconds, but used only when the user has not liked the story
			// yet.
			ArrayList<Like> likeList = new ArrayList<Like>();
			Like lik = new Like();
			lik.setName(Utils.getFullName(context));
			lik.setId(Utils.getUserJID(context));
			lik.setComment("#like#");
			lik.setWhen(String.valueOf(System.currentTimeMillis()));
			likeList.add(lik);
			for (int i = 0; i < items.get(Integer.parseInt(v.getTag()
					.toString())).getLike().size(); i++) {
				if (items
						.get(Integer.parseInt(v.getTag().toString()))
						.getLike().get(i).getId()
						.equalsIgnoreCase(Utils.getUserJID(context))) {
					// The existing like's when value identifies which server record deleteComment
					// removes.
					Utils.whenComment = items
							.get(Integer.parseInt(v.getTag().toString()))
							.getLike().get(i).getWhen();
					Utils.storyID = items.get(
							Integer.parseInt(v.getTag().toString()))
							.getStoryId();
					items.get(Integer.parseInt(v.getTag().toString())).getLike()
							.remove(i);
					// Removal and likeCount decrement happen locally at once, without waiting for
					// the server.
					items.get(Integer.parseInt(v.getTag().toString())).likeCount--;
					Runnable removeLike = new Runnable() {
						@Override
						public void run() {
							deleteComment();
						}
					};
					Thread thread = new Thread(null, removeLike,
							"removeLike");
					thread.start();
					notifyDataSetChanged();
					// Stops after the first matching like so only one is removed and the add path
					// below is skipped.
					return;
				}
			}

			int size = items.get(Integer.parseInt(v.getTag().toString()))
					.getLike().size();
			for (int i = 0; i < size; i++) {
				likeList.add(items.get(Integer.parseInt(v.getTag().toString()))
						.getLike().get(i));
			}
			// The new list puts the user's like first, so existing [A, B] becomes [me, A, B].
			items.get(Integer.parseInt(v.getTag().toString())).setLike(likeList);
			items.get(Integer.parseInt(v.getTag().toString())).likeCount++;
			notifyDataSetChanged();
			// Set before the thread starts because upLoadComment reads these Utils statics on the
			// other thread; "#LIKE#" marks the comment as a like.
			Utils.whenComment = lik.getWhen();
			Utils.storyID = items.get(Integer.parseInt(v.getTag().toString()))
					.getStoryId();
			Utils.comment = "#LIKE#";
			Runnable uploadLike = new Runnable() {
				@Override
				public void run() {
					upLoadComment();
				}
			};
			Thread thread = new Thread(
					null,
					uploadLike,
					"uploadLike");
			thread.start();
		} else if (v.getId() == R.id.storyLoadMore) {
			// Load-more is handed to a listener kept in Utils; when none is set, the tap does
			// nothing.
			if (Utils.loadmoreClickListener != null) {
				Utils.loadmoreClickListener.onClick(v);
			}
		}
	}

	/**
	 * Posts userId, storyID, comment and whenComment, taken from Utils, to the comment URL and
	 * blocks until the reply arrives, so callers here run it on a worker thread. The reply's first
	 * character is compared with "0" but the result is not used; any exception, including from a
	 * reply too short for substring, is swallowed.
	 */
	public void upLoadComment() {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("userId", Utils
				.getUserJID(context)));
		postParameters.add(new BasicNameValuePair("storyID", Utils.storyID));
		postParameters.add(new BasicNameValuePair("comment", Utils.comment));
		postParameters.add(new BasicNameValuePair("whenComment",
				Utils.whenComment));

		try {
			CustomHttpClient httpClient = new CustomHttpClient();
			httpClient.executeHttpPost(Url.Server + Url.StoryComment,
					postParameters).substring(0, 1).equals("0");
		} catch (Exception e) {
			return;
		} finally {
			postParameters.clear();
		}
	}

	/**
	 * Posts userId, storyID and whenComment to the remove URL; both comment deletion and unliking
	 * use it, since a like is stored as a comment. Exceptions are swallowed and the local list is
	 * not restored.
	 */
	public void deleteComment() {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("userId", Utils
				.getUserJID(context)));
		postParameters.add(new BasicNameValuePair("storyID", Utils.storyID));
		postParameters.add(new BasicNameValuePair("whenComment",
				Utils.whenComment));

		try {
			CustomHttpClient httpClient = new CustomHttpClient();
			httpClient.executeHttpPost(Url.Server + Url.RemoveComment,
					postParameters);
		} catch (Exception e) {
			return;
		} finally {
			postParameters.clear();
		}
	}

}
