package com.zenvatra.daycarechannelbase;

/**
 * Implemented by the activity hosting the sections; a shown section calls it to have its drawer
 * row checked.
 */
public interface SectionSwitcher {

	/**
	 * @param menuId the section's menu id, not its drawer position
	 */
	void selectSection(int menuId);
}
