/*
 * Stores one daily form entry for a child, with a title, body, dated entry and read flag. The
 * child is saved through the child foreign column, while childId only carries the value read from
 * JSON.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DailyFormEntity extends DaycareChannelEntity {
	private static final String CHILD_FIELD_NAME = "child";

	@DatabaseField(generatedId = true)
	public int id;

	/**
	 * Hidden from JSON and auto-refreshed on read; it must be set before saving, since
	 * ChildEntity.dailyForms finds forms through this column.
	 */
	@DatabaseField(columnName = CHILD_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	@JsonIgnore
	public ChildEntity child;
	public int childId;

	@DatabaseField
	public String title;
	@DatabaseField
	public String body;
	/**
	 * Parsed by DaycareDateDeSerializer, while modifyDate below uses Jackson's default Date
	 * handling.
	 */
	@DatabaseField
	@JsonDeserialize(using = DaycareDateDeSerializer.class)
	public Date date;
	@DatabaseField
	public Date modifyDate;
	@DatabaseField
	public boolean isRead;

	@Override
	public List<?> getAll() {
		return null;
	}
}
