/*
 * Joins one activity to one child and records that child's own status, payment flag and rating for
 * the activity. An ActivityEntity reaches these rows through its childrenActivities collection,
 * and a ChildEntity through its activities collection.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivityChildEntity extends DaycareChannelEntity {
	private static final String ACTIVITY_FIELD_NAME = "activity";
	private static final String CHILD_FIELD_NAME = "child";

	@DatabaseField(generatedId = true)
	public int id;

	/**
	 * Both foreign fields are hidden from JSON, so deserialized rows arrive without their activity
	 * and child, and these must be set before saving.
	 */
	@DatabaseField(columnName = ACTIVITY_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	@JsonIgnore
	public ActivityEntity activity;

	@DatabaseField(columnName = CHILD_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	@JsonIgnore
	public ChildEntity child;
	/**
	 * Not stored; it only holds the child id from JSON, while the child column is the saved link.
	 */
	public int childId;

	@DatabaseField
	public String status;
	
	@DatabaseField
	public boolean deleted;
	
	@DatabaseField
	public boolean hasPaid;
	
	@DatabaseField
	public int rating;
	
	@Override
	public List<?> getAll() {
		return null;
	}
}
