package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Entity class for a pickup table entry.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PickUpEntity extends DaycareChannelEntity {
    /** The name of the child foreign field. */
    private final static String CHILD_FIELD_NAME = "child";

    /** The name of the contact foreign field. */
    private final static String CONTACT_FIELD_NAME = "contact";

    /** The ID for the DB. */
    @DatabaseField(generatedId = true)
    public int id;

    /** The ID for the entity. */
    @DatabaseField(index = true)
    public int childTrackingId;

    /** The child who was tracked. */
    public int childId;

    /**
     * Only this foreign reference is stored, in column "child"; childId comes from JSON but is not
     * persisted, and child is never read from JSON. foreignAutoRefresh makes ORMLite load the
     * ChildEntity on each query.
     */
    @DatabaseField(columnName = CHILD_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    public ChildEntity child;

    /** The contact who picked up the child. */
    public int contactId;

    /**
     * Same pattern as child: contactId is JSON-only, and the stored column "contact" is the
     * foreign ContactEntity, loaded on each query.
     */
    @DatabaseField(columnName = CONTACT_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    public ContactEntity contact;

    /** The date the pick up occurred. */
    @DatabaseField
    @JsonDeserialize(using = DaycareDateDeSerializer.class)
    public Date date;

    /** The action performed. */
    @DatabaseField
    public String action;

    /** An optional link. */
    @DatabaseField
    public String link;

    /** The server timestamp: last modified. */
    @DatabaseField
    public Date modifyDate;

    /** Whether the message is read or not. */
    @DatabaseField
    public boolean isRead;

    /** Flag for using as a soft-delete. */
    @DatabaseField
    public boolean deleted;

    /**
     * Always returns null for this entity, so any caller of getAll must handle a null result.
     */
    @Override
    public List<?> getAll() {
        return null;
    }

}
