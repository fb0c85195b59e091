/*
 * Reads and writes cached strings by key through static calls that each look up the same private
 * preferences file via DaycareApplication.getInstance(), so the application object must exist
 * before the first call.
 */
package com.zenvatra.daycarechannelbase;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept by key across restarts, e.g. a fetched month of meals. The entries live in one
 * SharedPreferences file of their own, so clearing them leaves the settings alone.
 */
public class CacheManager {

	private static final String PREFS_NAME = "CacheManager";

	private CacheManager() {
	}

	private static SharedPreferences getPreferences() {
		return DaycareApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return the cached data, or null when nothing is stored under the key
	 */
	public static String read(String key) {
		return getPreferences().getString(key, null);
	}

	public static void write(String data, String key) {
		// apply writes to disk in the background, but SharedPreferences updates its in-memory map
		// at once, so a read right after this sees the new value.
		getPreferences().edit().putString(key, data).apply();
	}

	public static void remove(String key) {
		getPreferences().edit().remove(key).apply();
	}

	/**
	 * Removes every entry.
	 */
	public static void clearCache() {
		getPreferences().edit().clear().apply();
	}
}
