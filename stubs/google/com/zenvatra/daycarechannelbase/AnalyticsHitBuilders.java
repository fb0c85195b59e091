// Stand-in for Google Analytics v4's HitBuilders (com.google.android.gms.analytics.HitBuilders), a
// Google Play service that no registry serves here. Only the members the app calls.
package com.zenvatra.daycarechannelbase;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHitBuilders {

	/** Builds the parameters of a screen view hit. */
	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("&t", "screenview");
			return hit;
		}
	}
}
