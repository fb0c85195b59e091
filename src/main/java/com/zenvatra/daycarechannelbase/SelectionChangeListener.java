package com.zenvatra.daycarechannelbase;

/**
 * Opens another section by menu id, e.g. from a feed row.
 */
public interface SelectionChangeListener {

	/**
	 * @param menuId the section to open
	 * @param refresh whether the section syncs when it opens
	 * @param actionId the item the section shows first
	 * @param addToBackStack whether the current section goes on the back stack
	 */
	void onSelectionChanged(int menuId, boolean refresh, int actionId, boolean addToBackStack);
}
