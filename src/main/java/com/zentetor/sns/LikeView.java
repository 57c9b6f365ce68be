/*
 * Lists the people who liked the story held in Utils.commentStory, using an empty list when none
 * is set. onCreate sets up the action bar with an up button and binds Like_Adapter to the story
 * list view. For each row, the adapter reuses or inflates a list_item_comment view, clears its
 * inner layout and fills it with a fresh row from LikeLayout. Tapping the bold name in that row
 * opens the user's stories.
 */
package com.zentetor.sns;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zentetor.sns.helper.Like;
import com.zentetor.sns.helper.Utils;
import com.tedinega.zentetor.R;

import java.util.ArrayList;

public class LikeView extends SherlockFragmentActivity {

	private ListView lv;
	private Like_Adapter m_adapter;
	private ArrayList<Like> m_orders;
	private ActionBar actionBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_story);
		actionBar = this.getSupportActionBar();
		
	    actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		actionBar.setTitle(getResources().getText(R.string.txt_Likes));
		actionBar.setIcon(R.drawable.ic_action_story_active);
		m_orders = Utils.commentStory!=null?Utils.commentStory.getLike(): new ArrayList<Like>();
		m_adapter = new Like_Adapter(this, R.layout.list_item_comment, m_orders);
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
	class Like_Adapter extends ArrayAdapter<Like>{

		
		private ArrayList<Like> items = null;
		/**
		 * getView also appends each holder it creates here; recycled rows add nothing, so the size
		 * equals the number of inflated rows.
		 */
		public	ArrayList<StoryViewHolder> viewHolder = null;	
		private Context context;
		private int resourceId;
		
		public Like_Adapter(Context context, int resourceId, ArrayList<Like> items)
		{
			
			super(context, resourceId, items);
			this.items =items;
			this.context = context;
            this.resourceId = resourceId;
            viewHolder =  new ArrayList<StoryViewHolder>();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) 
		{
		     
			StoryViewHolder viewHolder=null;
			
		     Like cmt = items.get(position);	
		    	    
		     // A null convertView means there is no row to recycle: one is inflated and its holder
		     // kept in the tag; otherwise the tag returns the holder.
		     if (v==null)
		     {	
		    	
		    	LayoutInflater vi1 = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		    	v = vi1.inflate(resourceId, null);
		       
		        viewHolder = new StoryViewHolder();
		        viewHolder.llayout = (LinearLayout) v.findViewById(R.id.story_commentlayout);	
		        v.setTag(viewHolder);
		        this.viewHolder.add(viewHolder);
		     }
		     else
		     {
		    	 viewHolder=(StoryViewHolder)v.getTag();
		     }
			
			// Returning false leaves the long press unconsumed, so it passes on to the list's own
			// handling.
			v.setOnLongClickListener(new View.OnLongClickListener() {
				   
			    @Override
			    public boolean onLongClick(View view) {
			    		return false;
			    }
			});
			// A recycled row still holds the previous like's view, so it is removed before the new
			// one is added; a null Like leaves the row empty.
			viewHolder.llayout.removeAllViews();
			if(cmt!=null) {
		    	 View vl=LikeLayout(cmt,position);
		    	  viewHolder.llayout.addView(vl);		    	 
		    	}
		    return v;
		 }	
		public class StoryViewHolder {
			LinearLayout llayout;			
		}
		/**
		 * Builds a horizontal row: a like icon 25 dp tall with a 5 dp top margin, then a nested
		 * horizontal layout holding the name.
		 */
		private LinearLayout LikeLayout(Like cmt, int sdPosition)
		{
			
			String name=cmt.getName();
			
			LinearLayout li = new LinearLayout(context);
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		            ViewGroup.LayoutParams.MATCH_PARENT,
		            ViewGroup.LayoutParams.WRAP_CONTENT);		    
		    li.setOrientation(LinearLayout.HORIZONTAL);
		    li.setLayoutParams(params);
		    // The row is tagged with the Like itself, while the name view carries only the like's
		    // id.
		    li.setTag(cmt);
		    
		    ImageView img=new ImageView(li.getContext());
		    img.setImageResource(R.drawable.ic_action_like_withbg);
		    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
		    		ViewGroup.LayoutParams.WRAP_CONTENT,
		    		Utils.dipToPixels(context, 25));	
		    		        
		    params1.topMargin=Utils.dipToPixels(context, 5);
		    img.setLayoutParams(params1);	
		    img.setVisibility(View.VISIBLE);
		    li.addView(img);
		    
		    LinearLayout li_1 = new LinearLayout(context);
		    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
		            ViewGroup.LayoutParams.MATCH_PARENT,
		            ViewGroup.LayoutParams.WRAP_CONTENT);		    
		    li_1.setOrientation(LinearLayout.HORIZONTAL);
		    li_1.setLayoutParams(params2);
		  		    
		    TextView tv=new TextView(li_1.getContext()); 
		    tv.setText(name);
		    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
		    		ViewGroup.LayoutParams.WRAP_CONTENT,
		    		ViewGroup.LayoutParams.WRAP_CONTENT);
		    params3.topMargin=Utils.dipToPixels(context, 5);		    
		    tv.setLayoutParams(params3);
		    tv.setTextColor(Color.parseColor("#A55200"));
		   tv.setTypeface(null, Typeface.BOLD);
		    tv.setTextSize(14);	
		    // The id stored here is what the click handler sends, through toString, as the userId
		    // extra.
		    tv.setTag(cmt.getId());
		    // tapping the name opens that user's stories
		   tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {		
					Intent mIntent=new Intent(context, UserStoryView.class);
					mIntent.putExtra("userId", v.getTag().toString());
					// The flag lets startActivity work from whatever Context the adapter was
					// given, not only from an Activity.
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(mIntent);
				}
			});
		   li_1.addView(tv);
		   li.addView(li_1);
		  
		  
		    return li;
		    		
		}
	}
	
	
	
	
}
