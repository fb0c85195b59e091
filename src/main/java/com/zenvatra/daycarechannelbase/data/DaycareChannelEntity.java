/*
 * Common base of the stored entities, and every concrete subclass must implement getAll.
 */
package com.zenvatra.daycarechannelbase.data;

import java.util.List;

public abstract class DaycareChannelEntity {
	public abstract List<?> getAll();
}
