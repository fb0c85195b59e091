/*
 * Dialog fragment whose onCreateDialog builds a DatePickerDialog from the calendar given to
 * setCalendar, registering itself as the date callback and forwarding the chosen date to the
 * DateTimeListener given to setListener. Both setters must run before the dialog is created to
 * take effect.
 */
package com.zenvatra.daycarechannelbase;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog that starts on the given calendar's date and reports the chosen date to the
 * listener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private Calendar calendar;
	private DateTimeListener listener;

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public void setListener(DateTimeListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A fragment recreated by the system has no calendar, so it starts on today.
		Calendar c = calendar != null ? calendar : Calendar.getInstance();
		// Calendar.MONTH is already zero-based, as DatePickerDialog expects, so it passes through
		// unchanged; e.g. March goes in as 2.
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// A fragment recreated by the system has lost its listener.
		if (listener != null) {
			listener.onDateSet(year, month, day);
		}
	}
}
