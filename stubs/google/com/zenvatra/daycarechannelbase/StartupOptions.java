// Stand-in for the options of a third-party SDK's start-up call (see AppInitializer); the SDK is not
// served here, so it holds nothing.
package com.zenvatra.daycarechannelbase;

public class StartupOptions {
}
