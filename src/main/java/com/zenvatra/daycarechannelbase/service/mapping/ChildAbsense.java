/*
 * One child absence as read from JSON; fields bind by their exact names and extra keys are
 * skipped.
 */
package com.zenvatra.daycarechannelbase.service.mapping;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ChildAbsense
{
    public int childId;
    public String childAbsenceDate;
    public String reason;
    public int childAbsenceId;
    public boolean deleted;
}
