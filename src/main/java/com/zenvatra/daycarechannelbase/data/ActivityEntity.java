/*
 * Stores one activity with its dates, fee, capacity and cancelation state, and is read from JSON
 * with unknown keys ignored. The per-child records come in from JSON as the children list, but in
 * the database they are separate ActivityChildEntity rows reached lazily through
 * childrenActivities. The two lists are therefore never the same object, and saving the activity
 * does not save the JSON list.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivityEntity extends DaycareChannelEntity {

	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public String name;

	@DatabaseField
	public String activityType;

	@DatabaseField
	public String description;

	/**
	 * Both counts are plain stored ints, and the code here does not check one against the other.
	 */
	@DatabaseField
	public int childrenAttending;

	@DatabaseField
	public int childrenNeeded;

	@DatabaseField
	public String equipment;

	@DatabaseField
	public Date activityDate;

	@DatabaseField
	public Date arrivalDate;

	@DatabaseField
	public Date departureDate;

	/**
	 * Indexed so that lookups by this id avoid scanning the table; it is distinct from the
	 * generated local id.
	 */
	@DatabaseField(index = true)
	public int activityId;

	@DatabaseField
	public Date registrationDate;

	@DatabaseField
	public boolean isCanceled;

	@DatabaseField
	public float fee;

	@DatabaseField
	public boolean deleted;

	@DatabaseField
	public boolean isRead;

	@DatabaseField
	public Date modifyDate;

	@DatabaseField
	public String link;

	@DatabaseField
	public String activityTypeLink;

	@DatabaseField
	public String cancelationText;
	
	/**
	 * Lazy: ActivityChildEntity rows are queried by their activity column on iteration.
	 */
	@ForeignCollectionField(eager = false)
	@JsonIgnore
	public ForeignCollection<ActivityChildEntity> childrenActivities;
	
	/**
	 * JSON key "children"; this field is not a table column, so its entries persist only if stored
	 * as rows.
	 */
	@JsonProperty("children")
	public List<ActivityChildEntity> childrenMap;

	@Override
	public List<?> getAll() {
		return null;
	}
}
