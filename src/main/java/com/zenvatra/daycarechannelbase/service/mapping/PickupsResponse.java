/*
 * Jackson binding mapping the "pickups" array to pick-up entities; other keys are ignored, a
 * missing key leaves null.
 */
package com.zenvatra.daycarechannelbase.service.mapping;

import com.zenvatra.daycarechannelbase.data.PickUpEntity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Class for handling web response regarding pick-ups request
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PickupsResponse
{
    @JsonProperty("pickups")
    public List<PickUpEntity> pickups;
}
