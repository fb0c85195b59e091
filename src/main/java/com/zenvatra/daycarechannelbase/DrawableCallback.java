/*
 * Single-method callback that hands a loaded Drawable back to its requester.
 */
package com.zenvatra.daycarechannelbase;

import android.graphics.drawable.Drawable;

/**
 * Receives the drawable a StringTask loaded, on the UI thread.
 */
public interface DrawableCallback {
	void onDrawableReady(Drawable result);
}
