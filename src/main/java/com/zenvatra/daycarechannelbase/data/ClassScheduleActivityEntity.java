/*
 * Stores a schedule activity type with its description, color and auto-complete flag.
 * ClassScheduleEntity rows point to it through their scheduleActivity column.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClassScheduleActivityEntity extends DaycareChannelEntity {
	@DatabaseField(generatedId = true)
	public int id;
	
	/**
	 * Not indexed, unlike other server ids in this package, and separate from the generated id
	 * that schedule rows store as their foreign key.
	 */
	@DatabaseField
	public int classScheduleActivityId;

	@DatabaseField
	public String description;
	
	@DatabaseField
	public boolean isAutoComplete;
	
	@DatabaseField
	public String color;
	
	@DatabaseField
	public boolean deleted;
	
	@Override
	public List<?> getAll() {
		return null;
	}
}
