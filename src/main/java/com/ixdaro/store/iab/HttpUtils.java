/*
 * Posts a URL-encoded UTF-8 form with Apache HttpClient on a new thread, and that thread hands the
 * response to the listener. The caller waits in join, so the call blocks until both the post and
 * the listener are done.
 */
package com.ixdaro.store.iab;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtils {
	private static final String TAG = "HttpUtils";

	public interface PostFinishedListener {
		void onPostFinished(HttpResponse response);

		boolean success();
	}

	// Posts the form off the calling thread and returns once the listener has run
	public static void postAsync(final String url, final List<NameValuePair> params,
			final PostFinishedListener listener) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					HttpPost post = new HttpPost(url);
					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					listener.onPostFinished(new DefaultHttpClient().execute(post));
				} catch (IOException e) {
					// On an IOException the listener is never called, so the caller gets neither a
					// response nor the error.
					Log.e(TAG, "post to " + url + " failed", e);
				}
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			// An interrupt ends the wait early with the flag restored, while the post thread keeps
			// running.
			Thread.currentThread().interrupt();
		}
	}
}
