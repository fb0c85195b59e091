// Stand-in for Google Analytics v4's Tracker (com.google.android.gms.analytics.Tracker), a Google
// Play service that no registry serves here. It only logs what it would send.
package com.zenvatra.daycarechannelbase;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private static final String logTag = Tracker.class.getSimpleName();

	private boolean enabled;
	private final Map<String, String> params = new HashMap<String, String>();

	Tracker() {
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void set(String key, String value) {
		params.put(key, value);
	}

	public void setScreenName(String screenName) {
		params.put("&cd", screenName);
	}

	/**
	 * Writes the merged hit to the debug log instead of dispatching it to Google Analytics.
	 */
	public void send(Map<String, String> hit) {
		if (enabled) {
			Map<String, String> sent = new HashMap<String, String>(params);
			sent.putAll(hit);
			Log.d(logTag, "hit " + sent);
		}
	}
}
