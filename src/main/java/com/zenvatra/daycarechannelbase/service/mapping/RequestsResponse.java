/*
 * Jackson binding mapping the "requests" array to request entities; other keys are ignored, a
 * missing key leaves null.
 */
package com.zenvatra.daycarechannelbase.service.mapping;

import com.zenvatra.daycarechannelbase.data.RequestEntity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class RequestsResponse
{
    @JsonProperty("requests")
    public List<RequestEntity> requests;
}
