/*
 * Sends messages to Android's log at debug level.
 */
package com.zenvatra.daycarechannelbase;

import android.util.Log;

public class AppLog {

	private AppLog() {
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
