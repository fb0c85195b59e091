// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.GoogleAnalytics), a Google
// Play service that no registry serves here. Only the members the app calls.
package com.zenvatra.daycarechannelbase;

import android.content.Context;
import android.util.Log;

/**
 * Hands out trackers that only log.
 */
public class Analytics {
	private static final String logTag = Analytics.class.getSimpleName();
	private static Analytics instance;

	private final Logger logger = new Logger();

	private Analytics() {
	}

	public static synchronized Analytics getInstance(Context context) {
		if (instance == null) {
			instance = new Analytics();
		}
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Ignores configResId, whose XML settings GoogleAnalytics.newTracker would apply; each call
	 * returns a new logging Tracker.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	/** Stands in for GA's Logger. */
	public static class Logger {
		public void setLogLevel(int level) {
			Log.d(logTag, "log level " + level);
		}
	}
}
