/*
 * Plain holder for one feed entry; callers cast data according to type.
 */
package com.zenvatra.daycarechannelbase;

import java.util.Date;

/**
 * One row of the news feed. data holds the entity that matches type, and date orders the feed.
 */
public class FeedItem {
	public FeedItemType type;
	public Date date;
	public Object data;
}
