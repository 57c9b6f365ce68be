/*
 * Makes blocking HTTP calls with the Apache client. executeHttpPost sends form fields and returns
 * the body as text, and downloadFile fetches bytes and decodes them into a Bitmap. Each call
 * builds its own DefaultHttpClient and shuts its connection manager down in finally, so no
 * connection outlives the call. Callers must run both off the UI thread, as ImageManager does for
 * downloads.
 */
package com.zentetor.sns.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CustomHttpClient {

	// posts the form and returns the response body; throws on failure
	public String executeHttpPost(String url, ArrayList<NameValuePair> postParameters) throws Exception {
		HttpPost request = new HttpPost(url);
		// Field names and values are encoded as UTF-8.
		request.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			// Any status other than 200 becomes an IOException carrying the URL and status line.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException(url + " " + response.getStatusLine());
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	// the picture at url, or null when it can't be had
	public static Bitmap downloadFile(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			// decodeByteArray gives null for bytes that are not an image, and the caller sees that
			// the same way as a failed download.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			Dlog.e("AG-SNS", "Download failed " + e.toString());
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
