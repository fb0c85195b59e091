/*
 * Seven feed row kinds; adding one at the end keeps the existing ordinals FeedAdapter relies on.
 */
package com.zenvatra.daycarechannelbase;

/**
 * Kinds of feed rows. FeedAdapter uses the ordinal as the view type and switches on the numbers
 * 0 to 6, so the order of the constants must not change.
 */
public enum FeedItemType {
	ActivityFeed, RequestFeed, MediaFeed, DailyFormFeed, TextMessageFeed, PickUpFeed, InvoiceFeed
}
