package com.zenvatra.daycarechannelbase;

/**
 * Results of DatePickerFragment and TimePickerFragment.
 */
public interface DateTimeListener {

	/**
	 * The month is zero-based as in Calendar.
	 */
	void onDateSet(int year, int month, int day);

	/**
	 * The hour is 0-23.
	 */
	void onTimeSet(int hourOfDay, int minute);
}
