/*
 * Stores a child's profile, including class, birth date parts and image path. It acts as the
 * parent that daily forms, activity links, subscriptions, pickups, invoices and requests point to.
 * Each collection is lazy, so reading a child costs one row, and each related table is queried
 * only when its collection is iterated. None of these collections carries @JsonIgnore, unlike the
 * back-references in the child-side classes.
 */
package com.zenvatra.daycarechannelbase.data;

import com.zenvatra.daycarechannelbase.AppUtils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChildEntity extends DaycareChannelEntity {
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String childName;
	@DatabaseField
	public int classId;
	@DatabaseField
	public String className;
	/**
	 * Indexed for lookups by this id. Other entities' child columns store the generated id, not
	 * this value.
	 */
	@DatabaseField(index = true)
	public int childId;
	@DatabaseField
	public String imageUrl;
	/**
	 * The birth date is kept as three separate ints rather than a Date, so no timezone conversion
	 * applies.
	 */
	@DatabaseField
	public int birthDay;
	@DatabaseField
	public int birthMonth;
	@DatabaseField
	public int birthYear;
	@DatabaseField
	public String gender;

	/**
	 * The daily form rows are found through their child foreign column; the other collections
	 * below are looked up the same way through their own child links.
	 */
	@ForeignCollectionField(eager = false)
	public ForeignCollection<DailyFormEntity> dailyForms;

	@ForeignCollectionField(eager = false)
	public ForeignCollection<ActivityChildEntity> activities;

	@ForeignCollectionField(eager = false)
	public ForeignCollection<ChildSubscriptionEntity> childSubscriptions;

	@ForeignCollectionField(eager = false)
	public ForeignCollection<PickUpEntity> pickups;

	@ForeignCollectionField(eager = false)
	public ForeignCollection<AccountingInvoiceEntity> invoices;


	@ForeignCollectionField(eager = false)
	public ForeignCollection<RequestEntity> requests;


	@Override
	public List<?> getAll() {
		return null;
	}

	/**
	 * Built by AppUtils.getFullUrl from the stored imageUrl.
	 */
	public String fullImageUrl() {
		return AppUtils.getFullUrl(imageUrl);
	}
}
