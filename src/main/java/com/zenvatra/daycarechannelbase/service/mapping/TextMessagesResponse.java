/*
 * Jackson binding mapping the "textMessages" array to text message entities; other keys are
 * ignored, a missing key leaves null.
 */
package com.zenvatra.daycarechannelbase.service.mapping;

import com.zenvatra.daycarechannelbase.data.TextMessageEntity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class TextMessagesResponse
{
    @JsonProperty("textMessages")
    public List<TextMessageEntity> textMessages;
}
