/*
 * callSuperOnBackPressed always runs FragmentActivity's onBackPressed, skipping any override in
 * BaseActivity or its subclasses.
 */
package com.zenvatra.daycarechannelbase;

import android.support.v4.app.FragmentActivity;

/**
 * Base of BaseActivity: a support FragmentActivity whose back handling subclasses can call
 * through callSuperOnBackPressed.
 */
public abstract class FragmentActivityBase extends FragmentActivity {

	public void callSuperOnBackPressed() {
		super.onBackPressed();
	}
}
