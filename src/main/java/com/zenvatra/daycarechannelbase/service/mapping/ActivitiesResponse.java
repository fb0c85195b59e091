/*
 * Jackson binding for a JSON object whose "activities" array becomes a list of activity entities;
 * other keys are ignored.
 */
package com.zenvatra.daycarechannelbase.service.mapping;

import com.zenvatra.daycarechannelbase.data.ActivityEntity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
* {"activities":[]}
*/
@JsonIgnoreProperties(ignoreUnknown=true)
public class ActivitiesResponse
{
    @JsonProperty("activities")
    public List<ActivityEntity> activities;
}
