package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Entity class for the ParentMessageItemEntity table (preprogrammed parent messages).
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParentMessageItemEntity extends DaycareChannelEntity {
    /** The ID for the DB. */
    @DatabaseField(generatedId = true)
    public int id;

    /** The ID for the entity. */
    @DatabaseField(index = true)
    public int parentMessageItemId;

    /** The description. */
    @DatabaseField
    public String text;

    /** Whether or not comments can be added. */
    @DatabaseField
    public boolean allowComments;

    /** The time of day when the message becomes valid. */
    @DatabaseField
    @JsonDeserialize(using = DaycareTimeDeserializer.class)
    public Long validAfter;

    /** The time of day when the message becomes invalid. */
    @DatabaseField
    @JsonDeserialize(using = DaycareTimeDeserializer.class)
    public Long validBefore;

    /** Timezone to be used with the validAfter/validBefore limits. */
    @DatabaseField
    public String timezone;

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
