package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Entity class for a text message / announcement table entry.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TextMessageEntity extends DaycareChannelEntity {
    /** The ID for the DB. */
    @DatabaseField(generatedId = true)
    public int id;

    /** The ID for the entity. */
    @DatabaseField(index = true)
    public int textMessageId;

    /** The title of the text message. */
    @DatabaseField
    public String title;

    /** The full text of the message. */
    @DatabaseField
    public String text;

    /** The date the message was sent. */
    @DatabaseField
    @JsonDeserialize(using = DaycareDateDeSerializer.class)
    public Date messageDate;

    /** Whether the message is read or not. */
    @DatabaseField
    public boolean isRead;

    /** Flag for using as a soft-delete. */
    @DatabaseField
    public boolean deleted;

    /** The server timestamp: last modified. */
    @DatabaseField
    public Date modifyDate;

    /** The stored child device messages. */
    @ForeignCollectionField(eager = false)
    @JsonIgnore
    public ForeignCollection<ChildDeviceMessageEntity> childrenMessage;

    /** The child device messages as read from the "children" JSON property. */
    @JsonProperty("children")
    public List<ChildDeviceMessageEntity> childrenMap;
    
    /**
     * Always returns null. Stored child rows are reached through the lazy childrenMessage
     * collection; childrenMap only holds what the "children" JSON property delivered and is not
     * stored itself.
     */
    @Override
    public List<?> getAll() {
        return null;
    }

}
