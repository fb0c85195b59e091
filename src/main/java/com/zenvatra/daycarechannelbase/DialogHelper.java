/*
 * Builds alert dialogs through one shared instance that remembers the last dialog and the activity
 * that showed it. Each public show method first rejects a null or finishing activity, then hands
 * the built dialog to show. show dismisses the previous dialog through dismissDialog before
 * recording and showing the new one. Buttons report through DialogResultListener with an action
 * tag and an empty map.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.zenvatra.dcetoiledunord.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * Shows the app's error dialogs, one at a time per activity: a new one closes the one the same
 * activity showed before. Nothing is shown for a finishing activity.
 */
public class DialogHelper {

	private static DialogHelper instance;

	private Dialog dialog;
	// The activity that showed the dialog; another activity's window may already be gone.
	private Activity owner;

	private DialogHelper() {
	}

	/**
	 * synchronized makes the lazy creation happen once even if two threads make the first call
	 * together.
	 */
	public static synchronized DialogHelper getInstance() {
		if (instance == null) {
			instance = new DialogHelper();
		}
		return instance;
	}

	/**
	 * A generic "something went wrong" message with OK.
	 */
	public void showErrorDialog(Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		show(activity, new AlertDialog.Builder(activity)
				.setTitle(R.string.str_error)
				.setMessage(R.string.dialog_error_message)
				.setPositiveButton(R.string.dialog_ok_button, null)
				.create());
	}

	/**
	 * Tells that the service no longer knows this device (HTTP 401). Its confirm button reports
	 * "action_reset" to the listener; cancel only closes it.
	 */
	public void showRegistrationErrorDialog(Activity activity, final DialogResultListener listener) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		show(activity, new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_registration_error_title)
				.setMessage(R.string.dialog_registration_error_message)
				.setPositiveButton(R.string.dialog_register_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener is called without a null check, so callers must pass one.
						listener.onDialogResult("action_reset", new HashMap<String, String>(), dialog);
					}
				})
				.setNegativeButton(R.string.action_cancel, null)
				.create());
	}

	/**
	 * Shows the service's message. When it says the number is registered on another device, a
	 * button reports "action_force_register" to the listener, which then registers this device in
	 * its place.
	 */
	public void showDialog(Activity activity, String message, final DialogResultListener listener) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.str_error)
				.setMessage(message);
		// Locale.US keeps lower-casing independent of the device language; a null message throws
		// here.
		if (message.toLowerCase(Locale.US).contains("another device")) {
			builder.setPositiveButton(R.string.dialog_force_register, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onDialogResult("action_force_register", new HashMap<String, String>(), dialog);
				}
			});
			builder.setNegativeButton(R.string.action_cancel, null);
		} else {
			builder.setPositiveButton(R.string.dialog_ok_button, null);
		}
		show(activity, builder.create());
	}

	/**
	 * Closes the dialog the activity showed last, if it is still open.
	 */
	public void dismissDialog(Activity activity) {
		// Owners are compared by reference, so another activity's dialog is left open. A dialog
		// already closed by its own button keeps its reference until the next show replaces it.
		if (dialog != null && owner == activity && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
			owner = null;
		}
	}

	private void show(Activity activity, Dialog newDialog) {
		// When another activity owns the previous dialog, its reference is dropped here without
		// dismissing it.
		dismissDialog(activity);
		dialog = newDialog;
		owner = activity;
		dialog.show();
	}
}
