/*
 * Stores a contact person's profile and the permissions that control editing and PINs. JSON maps
 * to it through short keys, with unknown keys skipped. The JSON "id" fills contactId, while the
 * local row id is hidden from JSON, so deserializing a contact never overwrites the generated key.
 * The pickups collection lazily lists the PickUpEntity rows that point to this contact.
 */
package com.zenvatra.daycarechannelbase.data;

import com.zenvatra.daycarechannelbase.AppUtils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactEntity extends DaycareChannelEntity {

	/**
	 * Hidden from JSON so that the incoming "id" key lands in contactId instead; the database sets
	 * this field on insert.
	 */
	@JsonIgnore
	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	@JsonProperty("id")
	public int contactId;
	@DatabaseField
	@JsonProperty("img")
	public String imageUrl;
	@DatabaseField
	@JsonProperty("g")
	public String gender;
	@DatabaseField
	@JsonProperty("bd")
	public int birthDay;
	@DatabaseField
	@JsonProperty("bm")
	public int birthMonth;
	@DatabaseField
	@JsonProperty("by")
	public int birthYear;
	@DatabaseField
	@JsonProperty("edit")
	public boolean canEditProfile;
	@DatabaseField
	@JsonProperty("req")
	public boolean canRequestPin;
	@DatabaseField
	@JsonProperty("rem")
	public boolean canRemovePin;
	@DatabaseField
	@JsonProperty("f")
	public String firstName;
	@DatabaseField
	@JsonProperty("l")
	public String lastName;
	@DatabaseField
	@JsonProperty("email")
	public String email;
	@DatabaseField
	@JsonProperty("r")
	public String relationship;
	@DatabaseField
	@JsonProperty("pn")
	public String phoneNumber;
	
	/**
	 * Never read from or written to JSON, so only local code sets it, and it defaults to false.
	 */
	@DatabaseField
	@JsonIgnore
	public boolean isMainUser;

	@ForeignCollectionField(eager = false)
	@JsonIgnore
	public ForeignCollection<PickUpEntity> pickups;
	
	@Override
	public List<?> getAll() {
		return null;
	}

    /**
     * Resolves the stored relative image path through AppUtils.getFullUrl, the same way as
     * ChildEntity.fullImageUrl.
     */
    public String fullImageUrl() {
        return AppUtils.getFullUrl(imageUrl);
    }
}
