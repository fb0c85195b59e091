package com.zenvatra.daycarechannelbase.service.mapping;

/**
 * Class for adding parent message request
 */
public class AddParentMessageRequest
{
    //{"childIds": [1, 2, 3], "comments": "...", "parentMessageItemId": 42}
    public int childIds[];
    /**
     * Field names are the JSON keys; one comments value goes with every id in childIds.
     */
    public String comments;
    public int parentMessageItemId;
}
