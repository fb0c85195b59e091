package com.zenvatra.daycarechannelbase;

/**
 * Media row actions reported by FeedAdapter.
 */
public interface ItemActionListener {

	/**
	 * Download the video at path (the media's raw link) for the media with the given local id.
	 */
	void onItemAction(String path, int mediaId);

	/**
	 * The downloaded file of the media with the given local id is gone.
	 */
	void onItemRemoved(int mediaId);
}
