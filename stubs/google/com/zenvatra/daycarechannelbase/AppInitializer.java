// Stand-in for a third-party SDK's start-up call (StartupActivity calls it first); the SDK is not
// served here, so it does nothing.
package com.zenvatra.daycarechannelbase;

import android.content.Context;

public class AppInitializer {
	public static void init(Context context, StartupOptions options) {
	}
}
