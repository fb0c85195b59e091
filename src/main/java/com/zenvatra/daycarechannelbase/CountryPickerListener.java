/*
 * Callback through which CountryPicker hands the tapped country to its host.
 */
package com.zenvatra.daycarechannelbase;

public interface CountryPickerListener {

	/**
	 * @param name the country's name
	 * @param code the international dialling code, e.g. "+33"
	 */
	void onCountrySelected(String name, String code);
}
