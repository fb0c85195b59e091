package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Entity class for a request table entry.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestEntity extends DaycareChannelEntity {
    /** The name of the child foreign field. */
    private final static String CHILD_FIELD_NAME = "child";

    /** The ID for the DB. */
    @DatabaseField(generatedId = true)
    public int id;

    /** The ID for the entity. */
    @DatabaseField(index = true)
    public int requestId;

    /** The child for whom the order is placed. */
    public int childId;

    /**
     * Only this foreign reference is stored, in column "child"; childId is filled from JSON but
     * not persisted, and child is ignored by JSON. ORMLite loads the ChildEntity on each query
     * because of foreignAutoRefresh.
     */
    @DatabaseField(columnName = CHILD_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    public ChildEntity child;

    /** The item to order. */
    @DatabaseField
    public String requestItem;

    /** The link for the requested item. */
    @DatabaseField
    public String requestItemLink;

    /** Whether the reminder is set or not. */
    @DatabaseField
    public boolean isReminderSet;

    /** The date when the reminder is set for. */
    @DatabaseField
    public Date reminderTime;

    /** An optional note. */
    @DatabaseField
    public String comments;

    /** Whether the request is completed or not. */
    @DatabaseField
    public boolean isCompleted;

    /** Whether the message is read or not. */
    @DatabaseField
    public boolean isRead;

    /** The date the request is due: allowed to be empty. */
    @DatabaseField
    public Date dueDate;

    /** The server timestamp: last modified. */
    @DatabaseField
    public Date modifyDate;

    /** Flag for using as a soft-delete. */
    @DatabaseField
    public boolean deleted;

    /**
     * Always returns null for this entity, so callers must handle a null result.
     */
    @Override
    public List<?> getAll() {
        return null;
    }

}
