/*
 * Lists conversations. A CursorLoader queries the profile content provider for rows that have a
 * last message, newest first, and hands each finished cursor to a CursorAdapter that fills one row
 * per conversation. Each row shows the name, the last message, a formatted time, a count badge
 * when the count is above zero, and an avatar. The avatar comes from an ImageManager kept in a
 * static Utils field that other screens also use. Tapping a row starts ChatDetailActivity with
 * that row's _id.
 */
package com.zentetor.sns;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.sns.helper.Dlog;
import com.zentetor.sns.helper.ImageManager;
import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import java.util.Date;

public class ChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	ListView listView;
	private ChatCursorAdapter chatCursorAdapter;

	public ChatFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_chat, container,
				false);
		// The shared avatar manager is created once, by whichever screen reaches this point first,
		// and bindView then uses it for every row.
		if (Utils.avaterImageManager == null) {
			Utils.avaterImageManager = new ImageManager(getActivity(), true);
		}

		listView = (ListView) rootView.findViewById(R.id.chatlist);
		listView.setEmptyView(rootView.findViewById(R.id.empty_chatlist));
		listView.setOnItemClickListener(this);

		chatCursorAdapter = new ChatCursorAdapter(getActivity()
				.getApplicationContext(), null);
		listView.setAdapter(chatCursorAdapter);
		// This is loader id 0 on the activity's loader manager. The contact list uses id 1 on the
		// same manager, so neither replaces the other's loader.
		getActivity().getSupportLoaderManager().initLoader(0, null, this);

		return rootView;
	}

	public class ChatCursorAdapter extends CursorAdapter {

		private LayoutInflater mInflater;

		public ChatCursorAdapter(Context context, Cursor c) {
			super(context, c, 0);
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reports zero rows until the loader has delivered a cursor, and again after
			// onLoaderReset clears it.
			return getCursor() == null ? 0 : super.getCount();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View itemLayout = mInflater.inflate(R.layout.list_item_chat,
					parent, false);
			// The holder is stored as the view's tag, so bindView can reach a recycled row's child
			// views without looking them up again.
			ViewHolder holder = new ViewHolder();

			itemLayout.setTag(holder);

			holder.textName = (TextView) itemLayout
					.findViewById(R.id.chat_list_name);
			holder.textLastMsg = (TextView) itemLayout
					.findViewById(R.id.chat_list_last_msg);
			holder.textDay = (TextView) itemLayout
					.findViewById(R.id.chat_list_day);
			holder.textCount = (TextView) itemLayout
					.findViewById(R.id.chat_list_count);
			holder.avatar = (ImageView) itemLayout
					.findViewById(R.id.chat_list_avatar);
			return itemLayout;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			holder.textName.setText(cursor.getString(cursor
					.getColumnIndex("name")));
			holder.textLastMsg.setText(cursor.getString(cursor
					.getColumnIndex("lastmsg")));
			try {
				// lastmsgday holds epoch milliseconds as text. A null or non-numeric value throws,
				// is logged, and leaves the day text unchanged.
				Date dt = new Date(Long.parseLong(cursor.getString(cursor
						.getColumnIndex("lastmsgday"))));
				holder.textDay.setText(Utils.getDisplayTime(dt));
			} catch (Exception ex) {
				Dlog.e("AG-SNS", "Error loading date " + ex.getMessage());
			}

			int count = cursor.getInt(cursor
					.getColumnIndex("count"));
			// The badge is shown only for a positive count and is set to GONE otherwise, so a
			// reused row does not keep an earlier badge.
			if (count > 0) {
				holder.textCount.setVisibility(View.VISIBLE);
				holder.textCount.setText(String.valueOf(count));

				int r = Utils.dipToPixels(getActivity(), 8);
				// RoundRectShape takes an x and a y radius for each of the four corners, hence
				// eight equal values giving 8 dp corners.
				float[] outerR = new float[] { r, r, r, r, r, r, r, r };

				RoundRectShape rr = new RoundRectShape(outerR, null, null);
				ShapeDrawable drawable = new ShapeDrawable(rr);
				drawable.getPaint().setColor(Color.parseColor("#B1590000"));
				holder.textCount.setBackgroundDrawable(drawable);
			} else {
				holder.textCount.setVisibility(View.GONE);
			}
			// The default picture is set first; then the image manager is asked for the avatar
			// keyed by the row's _id.
			holder.avatar
					.setImageResource(R.drawable.ic_action_social_person_default);

			int imgId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			Utils.avaterImageManager.DisplayImage(
					String.valueOf(imgId),
					1,
					holder.avatar);
		}
	}

	private static class ViewHolder {
		TextView textName;
		TextView textLastMsg;
		TextView textDay;
		TextView textCount;
		ImageView avatar;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), ChatDetailActivity.class);
		// CursorAdapter supplies the row's _id column as id, which is passed on as a string extra.
		intent.putExtra("_id", String.valueOf(id));
		startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Keeps only rows whose lastmsg differs from the empty string. Under SQL comparison rules,
		// rows with a null lastmsg are dropped as well.
		CursorLoader loader = new CursorLoader(getActivity(),
				DataProvider.CONTENT_URI_PROFILE, new String[] {
						"_id",
						"name",
						"JID",
						"pic",
						"lastmsgday",
						"lastmsg",
						"count" },
				"lastmsg != ?",
				new String[] { "" }, "lastmsgday DESC");

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the cursor it replaces; the loader closes its own cursors.
		chatCursorAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		chatCursorAdapter.swapCursor(null);
	}
}
