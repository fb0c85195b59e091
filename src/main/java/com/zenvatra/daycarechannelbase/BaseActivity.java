/*
 * An abstract activity base that checks a request code before passing startIntentSenderForResult
 * to the superclass, unless the isRequestCodeValid flag is set or the code is -1.
 * callSuperOnBackPressed exposes the superclass back-press behaviour.
 */
package com.zenvatra.daycarechannelbase;

import android.content.Intent;
import android.content.IntentSender;

public abstract class BaseActivity extends FragmentActivityBase {
	boolean isRequestCodeValid;

	BaseActivity() {
	}

	@Override
	public void startIntentSenderForResult(IntentSender intent, int requestCode,
			Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
			throws IntentSender.SendIntentException {
		if (!isRequestCodeValid && requestCode != -1) {
			checkRequestCode(requestCode);
		}
		super.startIntentSenderForResult(intent, requestCode, fillInIntent,
				flagsMask, flagsValues, extraFlags);
	}

	@Override
	public void callSuperOnBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * For example, 0xFFFF (65535) passes, while 0x10000 (65536) sets bit 16 and throws.
	 */
	public static void checkRequestCode(int requestCode) {
		// request codes must fit in the lower 16 bits
		if ((requestCode & 0xffff0000) != 0) {
			throw new IllegalArgumentException(
					"Can only use lower 16 bits for requestCode");
		}
	}

}
