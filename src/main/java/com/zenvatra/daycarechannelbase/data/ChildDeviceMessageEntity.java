/*
 * Links a child to a text message, with a read flag for that delivery. Unlike the other child
 * links, the child id here is a plain stored int, while the message itself is a foreign row.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChildDeviceMessageEntity extends DaycareChannelEntity {
	private static final String TEXT_MESSAGE_FIELD_NAME = "textMessage";
	@DatabaseField(generatedId = true)
	public int id;

	/**
	 * A stored column holding the child id as a raw value, not a foreign reference, so no child is
	 * loaded with the row.
	 */
	@DatabaseField
	public int childId;

	@DatabaseField(index = true)
	public int childDeviceTextMessageId;

	/**
	 * A Boolean wrapper, so the column can hold null in addition to true and false.
	 */
	@DatabaseField
	public Boolean isRead;

	/**
	 * Auto-refreshed on read, so the message's fields are loaded with this row. It is hidden from
	 * JSON and must be set in code.
	 */
	@DatabaseField(columnName = TEXT_MESSAGE_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	@JsonIgnore
	public TextMessageEntity textMessage;

	@Override
	public List<?> getAll() {
		return null;
	}
}
