/*
 * Parent message row that Jackson reads from JSON and ORMLite stores. It is linked to one message
 * item and one contact, and it reaches its children through ParentMessageChildEntity join rows.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParentMessageEntity extends DaycareChannelEntity {

    private static final String ITEM_FIELD_NAME = "parentMessageItemId";
    private static final String CONTACT_FIELD_NAME = "contactId";
    
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * parentMessageItemId, contactId and childIds are not stored. They carry the ids from JSON,
     * while the parentMessageItem and contact foreign columns hold the persisted links.
     */
    public int parentMessageItemId;

    @DatabaseField(columnName = ITEM_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    public ParentMessageItemEntity parentMessageItem;

    public int contactId;

    @DatabaseField(columnName = CONTACT_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    public ContactEntity contact;

    @DatabaseField
    public boolean deleted;

    public List<Integer> childIds;

    /**
     * Holds the ParentMessageChildEntity rows whose parentMessage column points at this row.
     * Because eager is false, the rows are read from the database each time the collection is
     * iterated.
     */
    @ForeignCollectionField(eager = false)
    @JsonIgnore
    public ForeignCollection<ParentMessageChildEntity> children;

    @DatabaseField
    public boolean isRead;

    @DatabaseField
    public boolean isReadByUser;

    /**
     * This is a stored, indexed value kept separate from the database-generated id.
     */
    @DatabaseField(index = true)
    public int parentMessageId;

    /**
     * Both dates go through DaycareDateDeSerializer, so a value that does not parse becomes null
     * instead of failing the whole message.
     */
    @DatabaseField
    @JsonDeserialize(using = DaycareDateDeSerializer.class)
    public Date messageDate;

    @DatabaseField
    @JsonDeserialize(using = DaycareDateDeSerializer.class)
    public Date readDate;

    @DatabaseField
    public String comments;

    /**
     * modifyDate uses Jackson's default date handling, not the custom deserializer.
     */
    @DatabaseField
    public Date modifyDate;

    @Override
    public List<?> getAll() {
        return null;
    }
}
