/*
 * Loads pictures into ImageViews, either from a profile blob read through the content provider or
 * from a URL. A URL that is not yet cached is fetched on a new thread, stored in an unbounded
 * in-memory cache and shown on the main thread through the handler. views records the last key
 * requested for each view, so a recycled view shows only its latest picture. show wraps the bitmap
 * in the circular drawable when rounded is set.
 */
package com.zentetor.sns.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.zentetor.sns.DataProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageManager {

	private Context context;
	private boolean rounded;
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let the map drop views that are no longer referenced.
	 */
	private Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageManager(Context context, boolean rounded) {
		this.context = context.getApplicationContext();
		this.rounded = rounded;
	}

	// type 0: key is a URL, downloaded off the UI thread; type 1: key is a profile _id
	public void DisplayImage(final String key, int type, final ImageView imageView) {
		// This is recorded before any branch, so a download still running for an earlier key is
		// discarded when it finishes.
		views.put(imageView, key);
		if (type == 1) {
			Cursor c = context.getContentResolver().query(Uri.withAppendedPath(DataProvider.CONTENT_URI_PROFILE, key),
					new String[] { "pic" }, null, null, null);
			// The profile picture is read on the calling thread, and a missing row or null blob
			// leaves the view unchanged.
			byte[] pic = c.moveToFirst() ? c.getBlob(0) : null;
			c.close();
			if (pic != null) {
				show(imageView, BitmapFactory.decodeByteArray(pic, 0, pic.length));
			}
			return;
		}
		Bitmap bm = cache.get(key);
		if (bm != null) {
			show(imageView, bm);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = CustomHttpClient.downloadFile(key);
				// A failed download is not cached, so the next call for the same key tries again.
				if (bm == null) {
					return;
				}
				cache.put(key, bm);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// This skips the bitmap if the view has been given another key since the
						// download started.
						if (key.equals(views.get(imageView))) {
							show(imageView, bm);
						}
					}
				});
			}
		}).start();
	}

	private void show(ImageView imageView, Bitmap bm) {
		if (rounded) {
			imageView.setImageDrawable(new RoundedAvatarDrawable(bm));
		} else {
			imageView.setImageBitmap(bm);
		}
	}
}
