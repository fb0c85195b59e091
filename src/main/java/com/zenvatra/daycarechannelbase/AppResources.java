package com.zenvatra.daycarechannelbase;

import com.zenvatra.dcetoiledunord.R;

/**
 * Resource ids used by classes that take them from here rather than from R.
 */
public final class AppResources {

	public static final class StyleableIds {
		public static final int[] SegmentedButton = R.styleable.SegmentedButton;
	}
}
