package com.zenvatra.daycarechannelbase;

/**
 * Reports the joining switch of an upcoming activity.
 */
public interface DateRangeListener {

	/**
	 * @param activityId the activity's server id
	 * @param childId the child's server id
	 * @param activityChildId the local id of the activity-child link
	 * @param isJoining true to join, false to leave
	 */
	void onJoiningChanged(int activityId, int childId, int activityChildId, boolean isJoining);
}
