/*
 * Fetches a remote image off the UI thread with Picasso and delivers it as a Drawable.
 * doInBackground turns the link into a full URL, loads a Bitmap synchronously and wraps it with
 * the application's resources. onPostExecute then calls the callback, which has to be set before
 * the task finishes.
 */
package com.zenvatra.daycarechannelbase;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.picasso.Picasso;

/**
 * Loads the image at a link (the daycare's logo, stored at registration) and hands it to
 * the callback on the UI thread. A failed load calls nothing.
 */
public class StringTask extends AsyncTask<Void, Void, Drawable> {

	private static final String TAG = StringTask.class.getSimpleName();

	private final String link;
	/**
	 * May stay null, in which case the loaded image is dropped.
	 */
	private DrawableCallback callback;

	public StringTask(String link) {
		this.link = link;
	}

	public void setCallback(DrawableCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Drawable doInBackground(Void... params) {
		try {
			Bitmap bitmap = Picasso.with(DaycareApplication.getInstance()).load(AppUtils.getFullUrl(link)).get();
			if (bitmap != null) {
				return new BitmapDrawable(DaycareApplication.getInstance().getResources(), bitmap);
			}
		} catch (Exception e) {
			Log.e(TAG, "error loading " + link, e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Drawable result) {
		if (result != null && callback != null) {
			callback.onDrawableReady(result);
		}
	}
}
