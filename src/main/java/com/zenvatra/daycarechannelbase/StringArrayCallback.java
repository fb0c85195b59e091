/*
 * A listener interface with one method, which receives a message text and an int array of ids.
 */
package com.zenvatra.daycarechannelbase;

/**
 * Called when a received text message is tapped, with its text and the ids of its child device
 * messages.
 */
public interface StringArrayCallback {
	void onTextMessageClicked(String messageText, int[] childDeviceTextMessageIds);
}
