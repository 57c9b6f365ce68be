package com.zentetor.sns;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tedinega.zentetor.R;

// the messages sent to or received from the chat's buddy, oldest first
public class MessagesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private OnFragmentInteractionListener mListener;
	private MessageCursorAdapter adapter;

	public interface OnFragmentInteractionListener {
		String getProfileJID();

		Bitmap getMyProfilePic();

		Bitmap getBuddyProfilePic();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (OnFragmentInteractionListener) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new MessageCursorAdapter(getActivity());
		setListAdapter(adapter);
		getLoaderManager().initLoader(0, null, this);
	}

	class MessageCursorAdapter extends CursorAdapter {

		MessageCursorAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Cursor c = (Cursor) getItem(position);
			return c.getInt(c.getColumnIndex("type"));
		}

		private boolean outgoing(Cursor cursor) {
			return cursor.getInt(cursor.getColumnIndex("type")) == DataProvider.MessageType.OUTGOING.ordinal();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(outgoing(cursor) ? R.layout.list_item_message_out : R.layout.list_item_message_in,
					parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view.findViewById(R.id.msg_text)).setText(cursor.getString(cursor.getColumnIndex("message")));
			Bitmap pic = outgoing(cursor) ? mListener.getMyProfilePic() : mListener.getBuddyProfilePic();
			ImageView avatar = (ImageView) view.findViewById(R.id.msg_avatar);
			if (pic != null) {
				avatar.setImageBitmap(pic);
			} else {
				avatar.setImageResource(R.drawable.ic_action_social_person_default);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String jid = mListener.getProfileJID();
		return new CursorLoader(getActivity(), DataProvider.CONTENT_URI_MESSAGES, new String[] { "_id", "type", "message" },
				"senderJID = ? OR receiverJID = ?", new String[] { jid, jid }, "_id");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
}
