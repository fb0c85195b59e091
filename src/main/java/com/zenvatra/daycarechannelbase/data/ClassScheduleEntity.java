/*
 * Stores one weekly schedule slot for a class: a weekday, start and end times, and the activity
 * performed. JSON gives the times through DaycareTimeDeserializer, which turns them into longs,
 * and gives the activity as classScheduleActivityId, which is not a column. The saved link is the
 * scheduleActivity foreign row. ClassScheduleObject flattens a loaded slot and its activity for
 * display.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClassScheduleEntity extends DaycareChannelEntity {
    private static final String SCHEDULE_ACTIVITY_FIELD_NAME = "scheduleActivity";

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public int classId;

    @DatabaseField
    public int classScheduleId;
    
    /**
     * Stored as received. ClassScheduleObject passes it through AppUtils.convertWeekday before
     * exposing it.
     */
    @DatabaseField
    public int weekday;
    
    @DatabaseField
	@JsonDeserialize(using = DaycareTimeDeserializer.class)
    public long startTime;
    
    @DatabaseField
	@JsonDeserialize(using = DaycareTimeDeserializer.class)
    public long endTime;
    
    /**
     * JSON-only, so it is lost after a save; code must resolve it to a ClassScheduleActivityEntity
     * and set scheduleActivity.
     */
    public int classScheduleActivityId;
    
    public @DatabaseField Date modifyDate;

    @DatabaseField
    public boolean deleted;

    /**
     * Auto-refreshed on read, so the description and color are available without a second query.
     */
    @DatabaseField(columnName = SCHEDULE_ACTIVITY_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    @JsonIgnore
    public ClassScheduleActivityEntity scheduleActivity;

    @Override
    public List<?> getAll() {
        return null;
    }
}
