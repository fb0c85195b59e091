/*
 * Callback through which DialogHelper's buttons report their action tag, a result map and the
 * clicked dialog.
 */
package com.zenvatra.daycarechannelbase;

import android.content.DialogInterface;

import java.util.HashMap;

/**
 * Receives the action a DialogHelper dialog's button stands for, e.g. "action_force_register" or
 * "action_reset".
 */
public interface DialogResultListener {
	void onDialogResult(String tag, HashMap<String, String> result, DialogInterface dialog);
}
