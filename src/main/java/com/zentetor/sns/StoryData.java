/*
 * Mutable holder for one story: the poster's id, name and avatar bitmap, a photo bitmap and image
 * URL, two time strings, a count, and lists of comments and likes. It has getters and setters and
 * no other behaviour.
 */
package com.zentetor.sns;

import android.graphics.Bitmap;

import com.zentetor.sns.helper.Comment;
import com.zentetor.sns.helper.Like;

import java.util.ArrayList;

public class StoryData {

	/**
	 * String fields start as empty strings, so their getters return "" until set.
	 */
	private String storyId = "";
	private String userId = "";
	private String userName = "";
	private String profileId = "";
	private String imgUrl = "";
	private String when = "";
	private String whenasId = "";
	/**
	 * Both constructors create the comment and like lists; setComment and setLike replace the
	 * reference, so the caller and this object then share one list.
	 */
	private ArrayList<Comment> comment;
	private ArrayList<Like> like;
	/**
	 * Kept apart from the like list; nothing in this class keeps it equal to that list's size.
	 */
	public int likeCount = 0;
	private Bitmap userImg;
	private Bitmap photo;
	private int count;

	public StoryData() {
		   comment = new ArrayList<Comment>();
		   like = new ArrayList<Like>();
	}
	
	
	/**
	 * Leaves storyId, profileId, imgUrl and whenasId as empty strings.
	 */
	public StoryData(String name, String id, Bitmap bm, String when, Bitmap photo) {
		userName = name;
		userId = id;
		userImg = bm;
		this.photo = photo; 
		comment = new ArrayList<Comment>();
		like = new ArrayList<Like>();
		this.when = when;
	}
	
	
	public int getStoryCount() {
		return count;
	}


	public void setStoryCount(int count) {
		this.count = count;
	}
	

	/**
	 * Returns whenasId, which is set apart from the when string.
	 */
	public String getWhenId() {
		return whenasId;
	}
	
	public void setWhenId(String when) {
		this.whenasId = when;
	}
	
	public String getId() {
		return userId;
	}

	public void setId(String id) {
		this.userId = id;
	}
	
	public String getStoryId() {
		return storyId;
	}

	public void setStoryId(String id) {
		this.storyId = id;
	}
	

	public String getImgUrl(){
		return imgUrl;
	}
	
	public void setImgUrl(String url){
		imgUrl = url;
	}
	
	public String getName() {
		return userName;
	}

	public void setName(String name) {
		this.userName = name;
	}

	public ArrayList<Comment> getComment() {
		return comment;
	}

	public void setComment(ArrayList<Comment> comment) {
		this.comment = comment;
	}

	public ArrayList<Like> getLike() {
		return like;
	}

	public void setLike(ArrayList<Like> like) {
		this.like = like;
	}
	
	public String getWhen() {
		return when;
	}

	public void setWhen(String when) {
		this.when = when;
	}
	
	public Bitmap getBitmap() {
		return userImg;
	}

	public void setBitmap(Bitmap bm) {
		this.userImg = bm;
	}
	public String getProfileId() {
		return profileId;
	}
	public void setProfileId(String id){
		profileId = id;
	}
	public Bitmap getBitmapPhoto() {
		return photo;
	}

	public void setBitmapPhoto(Bitmap photo) {
		this.photo = photo;
	}
}
