/*
 * Adds no behaviour of its own: it only passes the layout-inflation constructor through to
 * SwitchCompat.
 */
package com.zenvatra.daycarechannelbase.util;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * On/off switch used in layouts.
 */
public class MySwitch extends SwitchCompat {

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
