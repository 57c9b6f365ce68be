/*
 * Uploads the story picture held in Utils.storyBm to the server on a background timer thread once
 * the service is started. onStart creates the HTTP client, records the start time and schedules
 * one UpLoadStory task with no delay. The task JPEG-compresses the bitmap, Base64-encodes it and
 * posts it with the user id and Utils.when. If the post fails, it retries or logs the error and
 * shows a toast. onDestroy cancels the timer and recycles the shared bitmap, and clients that bind
 * get the service instance through MyBinder.
 */
package com.zentetor.sns.helper;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.iharder.Base64;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StoryService extends Service {

	/**
	 * Read by each scheduled task: only 1 starts an upload, and any other value ends the task
	 * without work.
	 */
	public static int serviceType = 0;

	private final IBinder mBinder = new MyBinder();
	private CustomHttpClient httpClient;
	/**
	 * Reset by each onStart, and the retry window in upLoadData is measured from it.
	 */
	private long uploadStartTime = 0;
	/**
	 * The true argument makes the timer thread a daemon, so it does not keep the process alive.
	 */
	private final Timer timer = new Timer(true);

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private void pollUpload() {

		timer.schedule(new UpLoadStory(), 0);
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		if (Utils.storyBm != null) {
			Utils.storyBm.recycle();
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startid) {

		httpClient = new CustomHttpClient();
		uploadStartTime = System.currentTimeMillis();
		pollUpload();
	}

	class UpLoadStory extends TimerTask {
		public UpLoadStory() {

		}

		@Override
		public void run() {
			switch (serviceType) {
			case 1:
				upLoadData();
				break;
			}
			cancel();
		}

		public void upLoadData() {
			if (Utils.storyBm != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Quality 90 on the 0 to 100 JPEG scale.
				Utils.storyBm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
				byte[] b = baos.toByteArray();
				String encodedImage = Base64.encodeBytes(b);

				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("image", encodedImage));
				data.add(new BasicNameValuePair("userId", Utils
						.getUserJID(StoryService.this)));
				data.add(new BasicNameValuePair("when", Utils.when));

				try {
					httpClient.executeHttpPost(Url.Server + Url.Story, data);
					// Recycled only after a successful post, so a failed upload still leaves the
					// bitmap for onDestroy to recycle.
					Utils.storyBm.recycle();

				} catch (Exception e) {
					// retry aborted requests within 5 seconds of the upload start
					if (e.toString().contains("Request aborted")) {
						if (System.currentTimeMillis() - uploadStartTime < 5000L) {
							// The retry runs at once on the same timer thread. For example, an
							// abort 1200 ms after start is retried, while one at 5000 ms or later
							// falls through to the log and the toast.
							upLoadData();
							return;
						}
					}
					Dlog.e("Story", e.toString());
					// The toast is posted to the main looper because this code runs on the timer
					// thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(StoryService.this, "Error during saving data. Please check your network connection and try again.", Toast.LENGTH_LONG).show();
						}
					});

				} finally {
					data.clear();
				}
			}
		}
	}

	public class MyBinder extends Binder {
		StoryService getService() {
			return StoryService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

}
