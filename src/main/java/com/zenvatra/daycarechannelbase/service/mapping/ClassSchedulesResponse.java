/*
 * Jackson binding for class schedule data: "classSchedules" and "classScheduleActivities" arrive
 * as two separate flat lists. Other keys are ignored, and a missing key leaves its list null.
 */
package com.zenvatra.daycarechannelbase.service.mapping;

import com.zenvatra.daycarechannelbase.data.ClassScheduleActivityEntity;
import com.zenvatra.daycarechannelbase.data.ClassScheduleEntity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ClassSchedulesResponse
{
    @JsonProperty("classScheduleActivities")
    public List<ClassScheduleActivityEntity> classScheduleActivities;
    @JsonProperty("classSchedules")
    public List<ClassScheduleEntity> classSchedules;
}
