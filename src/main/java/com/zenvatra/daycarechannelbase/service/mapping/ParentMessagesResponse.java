/*
 * Jackson binding holding parent messages under "messages" and message items under "messageItems".
 * Other keys are ignored, and a missing key leaves its list null.
 */
package com.zenvatra.daycarechannelbase.service.mapping;

import com.zenvatra.daycarechannelbase.data.ParentMessageEntity;
import com.zenvatra.daycarechannelbase.data.ParentMessageItemEntity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ParentMessagesResponse
{
    @JsonProperty("messages")
    public List<ParentMessageEntity> messages;
    @JsonProperty("messageItems")
    public List<ParentMessageItemEntity> messageItems;
}
