/*
 * Shows the user's contacts, except one fixed account, in a fast-scrolling list. The list is
 * sorted by name without regard to case and grouped into letter sections. onCreate queries the
 * profile content provider and hands the cursor to ContactCursorAdapter, and onDestroy detaches it
 * again. The adapter inflates each row once with a ViewHolder cached in the view's tag, fills it
 * on every bind, and passes section lookups to an AlphabetIndexer over the name column. Tapping a
 * row opens ChatDetailActivity for that contact and closes this screen.
 */
package com.zentetor.sns;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zentetor.sns.helper.ImageManager;
import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

public class NewChatActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener  {

	private ActionBar actionBar; 
	private ContactCursorAdapter contactCursorAdapter; 
	ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_chat);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getText(R.string.action_add_chat));
		actionBar.setIcon(R.drawable.ic_action_chat_new);

		// The image manager is a static shared through Utils, so it is created only when no other
		// screen has made one yet; bindView calls it without a null check.
		if (Utils.avaterImageManager == null ){
			Utils.avaterImageManager = new ImageManager(NewChatActivity.this, true );
		}
		listView = (ListView) findViewById(R.id.contactlist);
		listView.setEmptyView(findViewById(R.id.empty_contactlist));
		
		listView.setOnItemClickListener(this);
		// Gets all the contacts except the admin account
		Cursor cur = getContentResolver()
                .query(DataProvider.CONTENT_URI_PROFILE, new String[] { "_id", "name", "JID", "statusmsg", "pic" },
                		"JID != ?", new String[] {"adminagerignacom@5e4c17cc-b2c8-4d38-be7e-05554ef8fc37"},
                		"name COLLATE NOCASE");
		contactCursorAdapter = new ContactCursorAdapter(getApplicationContext(), cur);
		// Fast scrolling uses the adapter's SectionIndexer methods to place the letter overlay and
		// jump between sections.
		listView.setFastScrollEnabled(true);
		listView.setAdapter(contactCursorAdapter);
	}
	
	@Override
	protected void onDestroy() {
		// changeCursor closes the old cursor; with the cursor now null, getCount reports zero rows
		// instead of reading a closed cursor.
		contactCursorAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId())
	    {
		    case android.R.id.home:
		    	finish();
		    	return true;
		    default:
		        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int postition, long id) {
		Intent i = new Intent(NewChatActivity.this, ChatDetailActivity.class);
		// CursorAdapter reports each row's _id column as the click id, so this passes the profile
		// row id as a string.
		i.putExtra("_id", String.valueOf(id));
		startActivity(i);	
		// Finishing here means Back from the chat skips this picker.
		finish();
		
	}

	public class ContactCursorAdapter extends CursorAdapter implements SectionIndexer {

		private LayoutInflater mInflater;
		
		AlphabetIndexer mAlphabetIndexer;
		
        public ContactCursorAdapter(Context context, Cursor c) {
			super(context, c, 0);
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Section 0 is a space and sections 1 to 26 are A to Z. The indexer binary-searches
	        // the cursor, so it depends on the query sorting by name without case; for example,
	        // with rows "anna", "Bob", section 2 ('B') maps to position 1.
	        mAlphabetIndexer = new AlphabetIndexer(c, c.getColumnIndex("name"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	        mAlphabetIndexer.setCursor(c);
	    }
        
        @Override
        public int getCount() {
            // Guards the period after onDestroy has set the cursor to null.
            return getCursor() == null ? 0 : super.getCount();
        }
        
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)  {

			// Passing the parent without attaching lets the list's layout params apply while
			// ListView itself adds the row.
			final View itemLayout = mInflater.inflate(R.layout.list_item_contact, parent, false);
			final ViewHolder holder = new ViewHolder();
			itemLayout.setTag(holder);
			holder.textName = (TextView) itemLayout.findViewById(R.id.contact_name);
			holder.textStatus = (TextView) itemLayout.findViewById(R.id.contact_status_msg);
			holder.avatar = (ImageView) itemLayout.findViewById(R.id.contact_list_avatar);
			return itemLayout;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.textName.setText(cursor.getString(cursor.getColumnIndex("name")));
			holder.textStatus.setText(cursor.getString(cursor.getColumnIndex("statusmsg")));
			// A recycled row would otherwise keep the previous contact's picture until the
			// asynchronous load finishes.
			holder.avatar.setImageResource(R.drawable.ic_action_social_person_default);
			// The profile row id doubles as the image key; the type argument below chooses avatar
			// images.
			int imgId = cursor.getInt(cursor.getColumnIndex("_id"));
			// 1 selects the avatar image type
			Utils.avaterImageManager.DisplayImage(String.valueOf(imgId), 1, holder.avatar); 

		}
		
        /**
         * Indexer code for alphabets scrolling
         */
        public int getPositionForSection(int sectionIndex) {
	        return mAlphabetIndexer.getPositionForSection(sectionIndex);
        }

        public int getSectionForPosition(int position) {
        	// bindView and the indexer read from this same cursor, so its position is saved here
        	// and restored on every return path.
        	int savedCursorPos = getCursor().getPosition();
        	getCursor().moveToPosition(position);
        	
    		// For example, if rows 3 and 4 have null names and position is 4, the loop steps back
    		// to row 2 and returns row 2's section; if rows 0 to 4 are all null, it returns 0.
    		String curName = getCursor().getString(getCursor().getColumnIndex("name"));
    		// Walk back to the nearest row that has a name
    		while(curName == null)
    		{
    			if(position == 0) {
    				getCursor().moveToPosition(savedCursorPos);
    				return 0;
    			}
    			
    			getCursor().moveToPosition(--position);
    			curName = getCursor().getString(getCursor().getColumnIndex("name"));
    		}
    		getCursor().moveToPosition(savedCursorPos);
    		return mAlphabetIndexer.getSectionForPosition(position);
        }
        
        /**
         * Returns the indexer's sections, one string per character of the alphabet given above.
         */
        public Object[] getSections(){
	         return mAlphabetIndexer.getSections();
        }
	}
	
	/**
	 * Caches the three child views found once in newView, so bindView skips findViewById on every
	 * bind.
	 */
	private static class ViewHolder {
		TextView textName;
		TextView textStatus;
		ImageView avatar;
	}
	
}
