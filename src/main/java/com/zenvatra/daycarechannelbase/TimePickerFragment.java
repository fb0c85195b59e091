/*
 * A dialog fragment wrapping a TimePickerDialog whose hour and minute start from a calendar set
 * beforehand. The caller sets the calendar and the listener before showing it. The chosen time is
 * passed on through DateTimeListener.onTimeSet as hour of day and minute, and the dialog uses
 * 24-hour format when the device setting asks for it.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time picker dialog that starts on the given calendar's time and reports the chosen time to the
 * listener.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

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
		// A fragment recreated by the system has no calendar, so it starts on the current time.
		Calendar c = calendar != null ? calendar : Calendar.getInstance();
		// HOUR_OF_DAY runs from 0 to 23 whatever the display format is.
		return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// A fragment recreated by the system has lost its listener.
		if (listener != null) {
			listener.onTimeSet(hourOfDay, minute);
		}
	}
}
