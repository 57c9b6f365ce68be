/*
 * Shows one user's profile header and story list, fetched from the server by the user id passed in
 * the starting Intent. onCreate wires the views and adapter, then runs startLodingStory on a
 * worker thread. That load posts the profile request, hands the header to the UI thread through
 * returnForProfile, parses stories into a new batch and ends by posting returnStory, which appends
 * the batch to the adapter. The loading flag stops the reload button from starting a second load
 * while one runs. onResume attaches a pending comment to the selected story and uploads it.
 */
package com.zentetor.sns;

import android.net.ParseException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zentetor.sns.helper.Comment;
import com.zentetor.sns.helper.CustomHttpClient;
import com.zentetor.sns.helper.ImageManager;
import com.zentetor.sns.helper.Like;
import com.zentetor.sns.helper.Utils;
import com.zentetor.sns.helper.Url;
import com.tedinega.zentetor.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStoryView extends SherlockFragmentActivity implements
		View.OnClickListener {

	private ActionBar actionBar;
	private String currentUserId = "";

	private ImageView profileImage;
	private TextView contactName;
	private TextView contactStatus;
	/**
	 * Batch from the latest load: replaced on the worker thread in startLodingStory, then copied
	 * into the adapter by returnStory on the UI thread.
	 */
	private ArrayList<StoryData> m_orders;

	/**
	 * False when the last fetch or parse failed; returnStory reads it to decide whether the reload
	 * button shows, then sets it back to true.
	 */
	private boolean storyWithoutExc = true;
	/**
	 * When true, the next fetch asks from limit 0, and returnStory clears the adapter before
	 * adding the batch and then turns this off.
	 */
	private boolean isReferesh = false;
	// a load runs (onCreate starts one) until returnStory has shown it; UI thread only
	private boolean loading = true;

	/**
	 * Start of the current load; getStory allows retries only within 5000 ms of it.
	 */
	private long downloadStartTime;
	private Story_Adapter m_adapter;

	private ListView lv;
	/**
	 * Filled by getUserProfile; fullname and pic are also copied into every parsed story.
	 */
	private String staus_msg;
	private String fullname;
	private String pic;
	private Button storyReload;
	private CustomHttpClient httpClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_user_story);

		httpClient = new CustomHttpClient();
		currentUserId = getIntent().getStringExtra("userId");

		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getText(R.string.txt_my_story));
		actionBar.setIcon(R.drawable.ic_action_story_active);

		this.m_orders = new ArrayList<StoryData>();
		this.m_adapter = new Story_Adapter(this, R.layout.user_story,
				m_orders, true);

		storyReload = (Button) findViewById(R.id.btnUserStoryReload);
		storyReload.setOnClickListener(UserStoryView.this);

		lv = (ListView) findViewById(R.id.user_story_list);
		lv.setAdapter(this.m_adapter);
		lv.setEmptyView(findViewById(R.id.empty_userStorylist));

		profileImage = (ImageView) findViewById(R.id.profile_avatar);
		contactName = (TextView) findViewById(R.id.profile_name);
		contactStatus = (TextView) findViewById(R.id.profile_status_msg);

		registerForContextMenu(lv);

		Runnable viewOrders = new Runnable() {
			@Override
			public void run() {
				startLodingStory();
			}
		};

		Thread thread = new Thread(null, viewOrders, "MagentoBackground");
		thread.start();
	}

	private void startLodingStory() {
		try {
			this.downloadStartTime = System.currentTimeMillis();
			getUserProfile();
			// Posted before the story request, so the header appears while stories are still
			// downloading.
			runOnUiThread(returnForProfile);

			// A fresh list for each load, so returnStory adds only this batch and not rows already
			// in the adapter.
			m_orders = new ArrayList<StoryData>();
			getStory(m_orders);
		} catch (Exception e) {

		}
		// Outside the try, so returnStory runs even after a failure and clears the loading flag.
		runOnUiThread(returnStory);

	}

	/**
	 * Posts the user id and stores status text, name and picture path from the JSON reply; a
	 * trimmed reply of "0", or any error, leaves the previous values in place.
	 */
	private void getUserProfile() {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("userID", currentUserId));
		try {
			String res = httpClient
					.executeHttpPost(
							Url.Server + Url.getUser, postParameters);
			if (!res.trim().equals("0")) {
				JSONObject jObj = new JSONObject(res);
				staus_msg = jObj.getString("StatusMsg");
				fullname = jObj.getString("name");
				pic = jObj.getString("Pic");
			}
		} catch (Exception e) {

		}
	}

	private void getStory(ArrayList<StoryData> m_order) {
		// The limit sent is the number of stories already shown, or 0 on refresh; for example, 20
		// loaded rows send limit 20.
		if (isReferesh) {
			Utils.StoryLimit = 0;
		} else {
			Utils.StoryLimit = m_adapter.getCount();
		}

		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("userId", currentUserId));
		postParameters.add(new BasicNameValuePair("limit", String
				.valueOf(Utils.StoryLimit)));

		try {
			String response = httpClient
					.executeHttpPost(
							Url.Server + Url.GetUserStory, postParameters);

			storyWithoutExc = true;
			try {
				JSONArray jArray = new JSONArray(response);

				// The reply is one flat array in which each story row is followed by rows whose
				// comment field is set, and those rows are folded into that story. For example,
				// rows [story A, "#LIKE#", "hi", story B] give A one like and one comment and
				// leave i at 2, so the outer i++ moves on to B.
				for (int i = 0; i < jArray.length(); i++) {
					boolean hasComment = true;

					JSONObject json_data = jArray.getJSONObject(i);

					StoryData sd = new StoryData();
					sd.setStoryId(json_data.getString("ID"));
					sd.setBitmap(null);
					sd.setProfileId(pic);
					sd.setName(fullname);
					sd.setId(StringUtils.parseName(json_data
							.getString("userId")));
					sd.setImgUrl(json_data.getString("photoPath"));
					sd.setWhen(Utils.getCurrentTime(Long.parseLong(json_data
							.getString("whenStory"))));
					sd.setWhenId(json_data.getString("whenStory"));
					// One-based position across the whole list: with 10 rows shown, the first
					// parsed story gets 11 and the next gets 12.
					sd.setStoryCount(m_adapter.getCount() + m_order.size() + 1);

					ArrayList<Comment> cmtlit = new ArrayList<Comment>();
					ArrayList<Like> likList = new ArrayList<Like>();

					// Following rows carrying a comment belong to this story
					while (hasComment) {
						if (i + 1 < jArray.length()) {

							JSONObject json_data_1 = jArray.getJSONObject(i + 1);

							if (!json_data_1.isNull("comment")) {
								if (json_data_1.getString("comment")
										.equalsIgnoreCase("#LIKE#")) {

									Like lik = new Like();
									lik.setBitmap(null);
									lik.setId(StringUtils.parseName(json_data_1
											.getString("userId")));
									lik.setName(json_data_1.getString("name"));
									lik.setWhen(json_data_1
											.getString("whenStory"));
									lik.setComment("#like#");

									sd.likeCount = sd.likeCount + 1;

									likList.add(lik);
								} else {
									Comment cmt = new Comment();
									cmt.setBitmap(null);
									cmt.setName(json_data_1.getString("name"));
									cmt.setId(StringUtils
											.parseName(json_data_1
													.getString("userId")));
									cmt.setWhen(json_data_1
											.getString("whenStory"));
									cmt.setComment(json_data_1
											.getString("comment"));

									cmtlit.add(cmt);
								}
								sd.setComment(cmtlit);
								sd.setLike(likList);
							} else {
								hasComment = false;
								// With hasComment false, continue just ends the while loop without
								// advancing i, so the outer loop reads the next story row.
								continue;
							}

							// Consumes the attached row so the outer loop does not parse it as a
							// story.
							i++;
						} else {
							hasComment = false;
						}
					}
					m_order.add(sd);
				}
			} catch (JSONException ex) {
				// Stories parsed before the bad row stay in m_order and are still shown.
				storyWithoutExc = false;
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

		} catch (Exception e) {
			// An aborted request is retried by recursion only while under 5000 ms have passed
			// since downloadStartTime, which is set once per load. Any other failure, including a
			// non-numeric whenStory, marks the load as failed.
			if (e.toString().contains("Request aborted")
					&& (System.currentTimeMillis() - downloadStartTime) < 5000) {
				getStory(m_order);
				return;
			}

			storyWithoutExc = false;
			e.printStackTrace();
		}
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

	/**
	 * Reload button handler: it is ignored while a load runs, and otherwise it starts the same
	 * background load as onCreate.
	 */
	@Override
	public void onClick(View v) {
		if (loading) {
			return;
		}
		loading = true;
		Runnable viewOrders = new Runnable() {
			@Override
			public void run() {
				startLodingStory();
			}
		};
		Thread thread = new Thread(null, viewOrders, "MagentoBackground");
		thread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.loadmoreClickListener = this;
		// a comment saved in GenericEditorActivity is waiting: show it and send it
		if (Utils.pendingComment != null && Utils.pendingComment.length() > 0) {
			// Utils.CurrentStoryHit must be a valid adapter position whenever a comment is
			// pending.
			StoryData sd = m_adapter.getItem(Utils.CurrentStoryHit);
			Comment cmt = new Comment();
			cmt.setName(Utils.getFullName(this));
			cmt.setId(Utils.getUserJID(this));
			cmt.setComment(Utils.pendingComment);
			cmt.setWhen(String.valueOf(System.currentTimeMillis()));
			sd.getComment().add(cmt);
			// Text, time and story id are placed in Utils before m_adapter.upLoadComment runs on
			// its own thread.
			Utils.comment = cmt.getComment();
			Utils.whenComment = cmt.getWhen();
			Utils.storyID = sd.getStoryId();
			// Cleared so a later onResume does not add the same comment again.
			Utils.pendingComment = "";
			new Thread(new Runnable() {
				@Override
				public void run() {
					m_adapter.upLoadComment();
				}
			}).start();
		}
		m_adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it still points to this instance, so a newer activity's registration
		// survives.
		if (Utils.loadmoreClickListener == this) {
			Utils.loadmoreClickListener = null;
		}
		super.onDestroy();
	}

	// Need handler for callbacks to the UI thread
	private Runnable returnStory = new Runnable() {

		@Override
		public void run() {
			// Reset first, so the reload button works again even if the code below throws.
			loading = false;
			try {
				if (m_orders != null && m_orders.size() > 0) {
					if (isReferesh) {
						m_adapter.clear();
						isReferesh = false;
					}
					for (int i = 0; i < m_orders.size(); i++) {
						m_adapter.add(m_orders.get(i));
					}
					m_adapter.notifyDataSetChanged();
				}
				// The reload button shows only when the last load failed and the list is empty; a
				// failed load over existing rows keeps it hidden.
				if (storyWithoutExc || m_adapter.getCount() > 0) {
					storyReload.setVisibility(View.GONE);
				} else {
					if (m_adapter.getCount() == 0) {
						storyReload.setVisibility(View.VISIBLE);
					}
				}
				storyWithoutExc = true;
			} catch (Exception e) {
				storyWithoutExc = false;
			}
		}
	};

	// Need handler for callbacks to the UI thread
	private Runnable returnForProfile = new Runnable() {

		@Override
		public void run() {
			try {
				contactName.setText(fullname);
				contactStatus.setText(staus_msg);

				// A null picture path, as when the profile request failed, falls back to the
				// default avatar; otherwise the path is joined to Url.Server.
				if (pic != null) {
					ImageManager im = new ImageManager(UserStoryView.this, true);
					im.DisplayImage(Url.Server + pic, 0, profileImage);
				} else {
					profileImage
							.setImageResource(R.drawable.ic_action_social_person_default);
				}
			} catch (Exception e) {
			}
		}
	};

}
