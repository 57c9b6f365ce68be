/*
 * Holds one user's contact text, ids and avatar bitmap as package-private fields.
 */
package com.zentetor.sns;

import android.graphics.Bitmap;

public class UserProfile {

	String textPhone;
	String textEmail;
	String textMessage;
	String textName;
	String message;
	String userID;
	String userJID;
	Bitmap avatar;

}
