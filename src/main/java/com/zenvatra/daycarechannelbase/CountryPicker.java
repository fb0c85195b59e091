/*
 * Builds an AlertDialog list from a string-array resource. It parses each entry into parallel name
 * and code arrays plus a display label, and maps the tapped index back through those arrays to the
 * listener. Callers create it through newInstance, which keeps the title in the fragment arguments
 * so it survives recreation. They then call setListener before showing it.
 */
package com.zenvatra.daycarechannelbase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenvatra.dcetoiledunord.R;

/**
 * Dialog listing countries with their international dialling codes. A tap reports the country's
 * name and dialling code to the listener.
 */
public class CountryPicker extends DialogFragment {

	public static final String COUNTRY_PICKER_TAG = "COUNTRY_PICKER";
	private static final String EXTRA_DIALOG_TITLE = "EXTRA_DIALOG_TITLE";

	private CountryPickerListener listener;

	public static CountryPicker newInstance(String dialogTitle) {
		CountryPicker picker = new CountryPicker();
		Bundle args = new Bundle();
		args.putString(EXTRA_DIALOG_TITLE, dialogTitle);
		picker.setArguments(args);
		return picker;
	}

	public void setListener(CountryPickerListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Each entry is "name|ISO code|dialling code".
		String[] countries = getResources().getStringArray(R.array.country_list);
		final String[] names = new String[countries.length];
		final String[] codes = new String[countries.length];
		String[] labels = new String[countries.length];
		for (int i = 0; i < countries.length; i++) {
			// split takes a regular expression, so the bar must be escaped; an entry with fewer
			// than three fields throws ArrayIndexOutOfBoundsException here.
			String[] parts = countries[i].split("\\|");
			names[i] = parts[0];
			// Index 2 is the dialling code; the ISO code at index 1 is parsed but never read.
			codes[i] = parts[2];
			labels[i] = parts[0] + " (" + parts[2] + ")";
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(EXTRA_DIALOG_TITLE))
				.setItems(labels, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A picker recreated by the system has lost its listener; the tap then
						// only closes it.
						if (listener != null) {
							listener.onCountrySelected(names[which], codes[which]);
						}
					}
				}).create();
	}
}
