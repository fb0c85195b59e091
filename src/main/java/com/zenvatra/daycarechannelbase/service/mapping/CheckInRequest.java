package com.zenvatra.daycarechannelbase.service.mapping;

/**
 * Class for adding check-in request
 */
public class CheckInRequest
{
    //{childIds: [126], dropping: true}
    public int childIds[];
    /**
     * Field names are the JSON keys; one dropping flag applies to every listed child.
     */
    public boolean dropping;
}
