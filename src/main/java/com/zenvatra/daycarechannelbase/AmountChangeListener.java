package com.zenvatra.daycarechannelbase;

/**
 * Reports the rating given to a past activity.
 */
public interface AmountChangeListener {

	/**
	 * @param activityId the activity's server id
	 * @param childId the child's server id
	 * @param activityChildId the local id of the activity-child link
	 * @param rating the new rating
	 */
	void onRatingChanged(int activityId, int childId, int activityChildId, float rating);
}
