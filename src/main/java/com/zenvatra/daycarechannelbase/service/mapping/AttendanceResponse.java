/*
 * Jackson binding for an attendance payload with child subscriptions, child absences and
 * vacations. The last two are bound to this package's ChildAbsense and Vacation types. Other keys
 * are ignored, and a missing key leaves its list null.
 */
package com.zenvatra.daycarechannelbase.service.mapping;

import com.zenvatra.daycarechannelbase.data.ChildSubscriptionEntity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Class for handling web response regarding attendance request
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AttendanceResponse
{
    @JsonProperty("childSubscriptions")
    public List<ChildSubscriptionEntity> childSubscriptions;
    @JsonProperty("childAbsences")
    public List<ChildAbsense> childAbsences;
    @JsonProperty("vacations")
    public List<Vacation> vacations;
}
