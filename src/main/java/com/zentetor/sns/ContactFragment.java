/*
 * Shows the user's own profile header above an alphabetically indexed list of every row in the
 * profile provider, sorted by name ignoring case. A query run directly in onCreateView gives the
 * adapter and its AlphabetIndexer a cursor from the start. Loader 1 then delivers cursors that
 * replace it and refresh the count header. Tapping a contact copies its shown name, status, avatar
 * and ids into the shared Utils.currentView before opening either a chat or a contact screen.
 * Tapping the header opens profile editing and reloads the header when that returns RESULT_OK.
 */
package com.zentetor.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zentetor.sns.helper.ImageManager;
import com.zentetor.sns.helper.RoundedAvatarDrawable;
import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import org.jivesoftware.smack.util.StringUtils;

public class ContactFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
		View.OnClickListener {

	ListView listView;
	private ContactCursorAdapter contactCursorAdapter;
	TextView txtProfileName;
	TextView txtProfileStatus;
	TextView txtContacts;
	ImageView imgProfile;
	RelativeLayout layoutProfile;

	public ContactFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contact, container,
				false);

		if (Utils.avaterImageManager == null) {
			Utils.avaterImageManager = new ImageManager(getActivity(), true);
		}

		listView = (ListView) rootView.findViewById(R.id.contactlist);
		listView.setEmptyView(rootView.findViewById(R.id.empty_contactlist));
		listView.setOnItemClickListener(this);

		// The query runs synchronously because the adapter constructor reads the name column index
		// from this cursor and would fail on null. It uses the same projection and order as
		// onCreateLoader.
		Cursor cur = getActivity().getContentResolver().query(
				DataProvider.CONTENT_URI_PROFILE,
				new String[] { "_id",
						"name",
						"JID",
						"statusmsg",
						"pic" }, null, null,
				"name COLLATE NOCASE");

		contactCursorAdapter = new ContactCursorAdapter(getActivity()
				.getApplicationContext(), cur);
		listView.setFastScrollEnabled(true);
		listView.setAdapter(contactCursorAdapter);

		txtProfileName = (TextView) rootView.findViewById(R.id.profile_name);
		txtProfileStatus = (TextView) rootView
				.findViewById(R.id.profile_status_msg);

		txtContacts = (TextView) rootView.findViewById(R.id.txtView_contacts);
		getActivity().getSupportLoaderManager().initLoader(1, null, this);

		imgProfile = (ImageView) rootView.findViewById(R.id.profile_avatar);
		layoutProfile = (RelativeLayout) rootView
				.findViewById(R.id.profile_layout);

		layoutProfile.setOnClickListener(this);
		loadProfile();
		// The count comes from this first cursor; onLoadFinished rewrites it from each later one.
		txtContacts.setText(getResources().getText(R.string.txt_contacts) + "("
				+ contactCursorAdapter.getCount() + ")");

		return rootView;
	}

	public class ContactCursorAdapter extends CursorAdapter implements
			SectionIndexer {

		private LayoutInflater mInflater;
		/**
		 * Maps the name column to 27 sections, a space followed by A to Z, for fast scrolling. It
		 * must follow whichever cursor the adapter currently holds.
		 */
		AlphabetIndexer mAlphabetIndexer;

		public ContactCursorAdapter(Context context, Cursor c) {
			super(context, c, 0);
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// Starts the indexer with the title to use.
			mAlphabetIndexer = new AlphabetIndexer(c, c
					.getColumnIndex("name"),
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			// Starts the indexer with the cursor to use.
			mAlphabetIndexer.setCursor(c);
		}

		@Override
		public int getCount() {
			// Returns zero while no cursor is attached, for example after onLoaderReset.
			return getCursor() == null ? 0 : super.getCount();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View itemLayout = mInflater.inflate(R.layout.list_item_contact,
					parent, false);
			ViewHolder holder = new ViewHolder();

			itemLayout.setTag(holder);

			holder.textName = (TextView) itemLayout
					.findViewById(R.id.contact_name);
			holder.textStatus = (TextView) itemLayout
					.findViewById(R.id.contact_status_msg);
			holder.avatar = (ImageView) itemLayout
					.findViewById(R.id.contact_list_avatar);
			return itemLayout;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			holder.textName.setText(cursor.getString(cursor
					.getColumnIndex("name")));
			holder.textStatus
					.setText(cursor.getString(cursor
							.getColumnIndex("statusmsg")));
			// Keeps only the user part of the JID, which onItemClick compares with a fixed name to
			// choose the screen to open.
			holder.userJID = StringUtils.parseName(cursor.getString(cursor
					.getColumnIndex("JID")));
			holder.avatar
					.setImageResource(R.drawable.ic_action_social_person_default);

			// The avatar is looked up by the row's _id after the default picture has been set.
			int imgId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			Utils.avaterImageManager.DisplayImage(
					String.valueOf(imgId),
					1,
					holder.avatar);
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			return mAlphabetIndexer.getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			// Saves the shared cursor's position so the walk below can move the cursor and then
			// put it back for the adapter.
			int savedCursorPos = getCursor().getPosition();
			getCursor().moveToPosition(position);
			String curName = getCursor().getString(
					getCursor()
							.getColumnIndex("name"));

			// Walks back to the nearest earlier row that has a name. With names Ann, null, null in
			// rows 0 to 2, position 2 walks back to row 0 and Ann's section is returned. If no row
			// from the requested position down to row 0 has a name, the result is section 0.
			while (curName == null) {
				if (position == 0) {
					getCursor().moveToPosition(savedCursorPos);
					return 0;
				} else {
					position--;
					getCursor().moveToPosition(position);
					curName = getCursor().getString(
							getCursor().getColumnIndex(
									"name"));
				}
			}
			// Restore cursor to its previous position;
			getCursor().moveToPosition(savedCursorPos);
			return mAlphabetIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return mAlphabetIndexer.getSections();
		}
	}

	private static class ViewHolder {
		TextView textName;
		TextView textStatus;
		ImageView avatar;
		String userJID;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int postition,
			long id) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// Utils.currentView is shared with the screen opened next; it is created once, and each
		// click overwrites its fields.
		if (Utils.currentView == null) {
			Utils.currentView = new UserProfile();
		}

		Utils.currentView.textName = holder.textName.getText().toString();
		Utils.currentView.textMessage = holder.textStatus.getText().toString();
		try {
			// Only a RoundedAvatarDrawable yields a bitmap. With the default resource or any other
			// drawable, the cast fails and the default picture is decoded instead.
			Utils.currentView.avatar = ((RoundedAvatarDrawable) holder.avatar
					.getDrawable()).getBitmap();
		} catch (Exception ex) {
			Utils.currentView.avatar = BitmapFactory.decodeResource(
					getActivity().getResources(),
					R.drawable.ic_action_social_person_default);
		}
		Utils.currentView.userID = String.valueOf(id);
		Utils.currentView.userJID = holder.userJID;

		// One fixed contact name opens the chat directly with its _id. Every other contact goes to
		// ContactViewActivity with Utils.NORMAL as its type.
		if (holder.userJID.compareTo("adminagerignacom") == 0) {
			Intent intent = new Intent(getActivity(), ChatDetailActivity.class);
			intent.putExtra("_id", Utils.currentView.userID);
			startActivity(intent);
		} else {
			Intent contactview = new Intent(getActivity(),
					ContactViewActivity.class);
			contactview.putExtra("type", Utils.NORMAL);
			startActivity(contactview);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_layout:
			Intent intent = new Intent(getActivity(), MyProfileActivity.class);
			// Started from the fragment so the result returns to this fragment's onActivityResult.
			startActivityForResult(intent, Utils.myProfileRequestCode);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the profile request with RESULT_OK refreshes the header; any other result leaves it
		// as it was.
		if (requestCode == Utils.myProfileRequestCode) {
			if (resultCode == Activity.RESULT_OK) {
				loadProfile();
			}
		}
	}

	/**
	 * Reads the name, status message and picture from Utils. Without a saved picture the default
	 * avatar is shown; otherwise the bitmap is drawn rounded.
	 */
	private void loadProfile() {
		txtProfileName.setText(Utils.getFullName(getActivity()));
		txtProfileStatus.setText(Utils.getStatusMsg(getActivity()));
		Bitmap profile = Utils.getProfilePicture(getActivity());
		if (profile != null) {
			imgProfile.setImageDrawable(new RoundedAvatarDrawable(profile));
		} else {
			imgProfile.setImageResource(R.drawable.ic_action_social_person_default);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = new CursorLoader(getActivity(),
				DataProvider.CONTENT_URI_PROFILE, new String[] {
						"_id",
						"name",
						"JID",
						"statusmsg",
						"pic" }, null, null,
				"name COLLATE NOCASE");

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor closes the cursor it replaces, including the one from the initial query.
		// The indexer is also pointed at the new cursor, so section lookups read current rows.
		contactCursorAdapter.changeCursor(cursor);
		contactCursorAdapter.mAlphabetIndexer.setCursor(cursor);
		// the loader outlives this fragment's attachment: the view's resources
		txtContacts.setText(txtContacts.getResources().getText(R.string.txt_contacts) + "("
				+ contactCursorAdapter.getCount() + ")");
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		contactCursorAdapter.swapCursor(null);
	}
}
