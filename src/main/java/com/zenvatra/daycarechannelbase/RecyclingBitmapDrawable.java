/*
 * Keeps display and cache reference counts for a bitmap drawable, and recycles the bitmap once
 * both reach zero, but only if it has been cached at least once. ImageWorker creates these on
 * systems older than Honeycomb. Every call with true must later be matched by a call with false,
 * or the bitmap is never recycled.
 */
package com.zenvatra.daycarechannelbase;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable that counts how often it is displayed and cached, and recycles its bitmap
 * once it has been cached at least once and is neither displayed nor cached anymore.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
	/**
	 * Display count;
	 */
	private int displayCount = 0;
	/**
	 * Cached count
	 */
	private int cacheCount = 0;
	/**
	 * Has been cached
	 */
	private boolean hasBeenCached;
	
	/**
	 * Constructor
	 * @param res App resource
	 * @param bitmap Bitmap
	 */
	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	/**
	 * Set cache used
	 * @param isCached Is cached
	 */
	public void setCacheUsed(boolean isCached) {
		synchronized (this) {
			if (isCached) {
				cacheCount++;
				// hasBeenCached is never reset. A drawable that is only displayed and never cached
				// is never recycled here.
				hasBeenCached = true;
			} else {
				cacheCount--;
			}
		}
		// Called after the synchronized block ends. recycleIfUnused is synchronized itself, so it
		// takes the same monitor again.
		recycleIfUnused();
	}

	/**
	 * Set display used
	 * @param isDisplayed Is displayed
	 */
	public void setDisplayUsed(boolean isDisplayed) {
		synchronized (this) {
			if (isDisplayed) {
				displayCount++;
			} else {
				displayCount--;
			}
		}
		recycleIfUnused();
	}

	/**
	 * Recycle if unused
	 */
	private synchronized void recycleIfUnused() {
		// Example: cached (cache 1), shown (display 1), hidden (display 0), then evicted (cache
		// 0). The bitmap is recycled on that last call.
		if (displayCount <= 0 && cacheCount <= 0 && hasBeenCached && hasValidBitmap()) {
			getBitmap().recycle();
		}
	}

	/**
	 * Has valid bitmap
	 * @return True if has valid bitmap
	 */
	private synchronized boolean hasValidBitmap() {
		Bitmap bitmap = getBitmap();
		// Stops a second recycle once the bitmap has already been recycled.
		return bitmap != null && !bitmap.isRecycled();
	}
}
