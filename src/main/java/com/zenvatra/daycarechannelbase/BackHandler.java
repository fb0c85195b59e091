/*
 * Gives MainActivity a static hook ahead of its own back handling; handle returns false for every
 * activity.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;

/**
 * Gets the first chance at a back press in MainActivity.
 */
public class BackHandler {

	private BackHandler() {
	}

	/**
	 * @return true if the back press was consumed. Nothing consumes it, so the activity's own back
	 *         handling always runs.
	 */
	public static boolean handle(Activity activity) {
		return false;
	}
}
