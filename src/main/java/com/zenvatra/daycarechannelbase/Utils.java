/*
 * Holds a static check of whether the device runs at API level HONEYCOMB or later.
 */
package com.zenvatra.daycarechannelbase;

import android.os.Build;

public class Utils {

	private Utils() {
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
