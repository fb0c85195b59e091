/*
 * Join row that links a parent message to a child, read from JSON and stored by ORMLite.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParentMessageChildEntity extends DaycareChannelEntity {

    private static final String PARENT_MESSAGE_FIELD_NAME = "parentMessageId";
    private static final String CHILD_FIELD_NAME = "childId";

    @DatabaseField(generatedId = true)
    public int id;

    /**
     * childId and parentMessageId hold only the JSON ids and are not stored. The persisted links
     * are the child and parentMessage foreign columns, whose column names reuse those words.
     */
    public int childId;

    @DatabaseField(columnName = CHILD_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    public ChildEntity child;

    /**
     * ParentMessageEntity's children collection finds its rows through this foreign column.
     */
    @DatabaseField(columnName = PARENT_MESSAGE_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    public ParentMessageEntity parentMessage;

    @DatabaseField
    public boolean deleted;

    public int parentMessageId;

    @Override
    public List<?> getAll() {
        return null;
    }
}
