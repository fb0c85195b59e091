/*
 * One vacation day as read from JSON; fields bind by exact name and extra keys are skipped.
 */
package com.zenvatra.daycarechannelbase.service.mapping;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Vacation
{
    public String vacationDate;
    public String reason;
    public int vacationId;
    public boolean deleted;
}
