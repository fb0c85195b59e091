package com.zenvatra.daycarechannelbase.service.mapping;

/**
 * Class for adding daily absence request parameters
 */
public class AddAbsenseRequest
{
    /**
     * Field names are the JSON keys sent, so renaming one changes the request body.
     */
    public String childAbsenceDate;
    public int childId;
    public boolean isGoing;
    public String reason;
}
