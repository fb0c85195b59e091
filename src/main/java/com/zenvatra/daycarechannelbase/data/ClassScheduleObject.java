/*
 * Flattens a loaded ClassScheduleEntity and its activity into one plain object with no database or
 * JSON mapping. The constructor copies every field at once, so later changes to the entity are not
 * reflected in it.
 */
package com.zenvatra.daycarechannelbase.data;

import com.zenvatra.daycarechannelbase.AppUtils;

public class ClassScheduleObject {
    public int scheduleId;
    public int scheduleActivityId;
    public String description;
    public int weekday;
    public long startTime;
    public long endTime;
    public String color;
    public int classId;

    /**
     * The schedule's scheduleActivity must be loaded and non-null, because its fields are read
     * directly here and a null would throw NullPointerException.
     */
    public ClassScheduleObject(ClassScheduleEntity classSchedule) {
        ClassScheduleActivityEntity scheduleActivity = classSchedule.scheduleActivity;
        scheduleId = classSchedule.id;
        // Takes the activity's generated row id, not the classScheduleActivityId from JSON.
        scheduleActivityId = scheduleActivity.id;
        // The weekday is converted rather than copied, so it may differ from the stored value.
        weekday = AppUtils.convertWeekday(classSchedule.weekday);
        classId = classSchedule.classId;
        startTime = classSchedule.startTime;
        endTime = classSchedule.endTime;
        description = scheduleActivity.description;
        color = scheduleActivity.color;
    }
}
