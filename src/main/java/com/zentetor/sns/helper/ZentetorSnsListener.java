/*
 * Callback interface for reload and photo-taking events.
 */
package com.zentetor.sns.helper;

public interface ZentetorSnsListener {
	public void onReload();

	public void onPhotoTake();

}
