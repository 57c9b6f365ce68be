/*
 * Holds one comment on a story: its id, author name, time text and comment text, plus a bitmap.
 * Each string starts empty, so a getter returns null only after a setter was passed null.
 */
package com.zentetor.sns.helper;

import android.graphics.Bitmap;

public class Comment {

	private String id = "";
	private String name = "";
	private String when = "";
	private String comment = "";
	private Bitmap bitmap;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWhen() {
		return when;
	}

	public void setWhen(String when) {
		this.when = when;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
