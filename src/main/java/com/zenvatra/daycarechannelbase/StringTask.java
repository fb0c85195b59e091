package com.zenvatra.daycarechannelbase;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.picasso.Picasso;

/**
 * Loads the image a key names (the daycare's logo link, stored at registration) and hands it to
 * the callback on the UI thread. A failed load calls nothing.
 */
public class StringTask extends AsyncTask<Void, Void, Drawable> {

	private static final String TAG = StringTask.class.getSimpleName();

	private final String key;
	private DrawableCallback callback;

	public StringTask(String key) {
		this.key = key;
	}

	public void setCallback(DrawableCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Drawable doInBackground(Void... params) {
		try {
			Bitmap bitmap = Picasso.with(DaycareApplication.getInstance()).load(AppUtils.getFullUrl(key)).get();
			if (bitmap != null) {
				return new BitmapDrawable(DaycareApplication.getInstance().getResources(), bitmap);
			}
		} catch (Exception e) {
			Log.e(TAG, "error loading " + key, e);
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
