package com.zenvatra.daycarechannelbase.service.mapping;

import com.zenvatra.daycarechannelbase.data.ChildrenEntity;
import com.zenvatra.daycarechannelbase.data.ContactEntity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
<pre>
{
    "user": {},
    "accountingFrameworkId": 0,
    "currency": "EUR",
    "requestsEnabled": true,
    "timetableEnabled": true,
    "mediaEnabled": true,
    "messagesEnabled": true,
    "pickUpsEnabled": true,
    "menuEnabled": true,
    "regulationsEnabled": false,
    "attendanceEnabled": true,
    "eventsEnabled": true,
    "agendaEnabled": true,
    "children": [],
    "contacts": [],
    "attendanceUUIDs": []
}
</pre>
*/
@JsonIgnoreProperties(ignoreUnknown=true)
public class RegisterParentResponse
{
    @JsonProperty("user")
    public ContactEntity user;

    /**
     * Unannotated fields bind by field name, so renaming one makes its value stop arriving.
     */
    public int accountingFrameworkId;
    public String currency;
    /**
     * name, logo and guid are not in the sample above and stay null when missing.
     */
    public String name;
    public String logo;
    /**
     * Each feature flag reads as false when its key is absent.
     */
    public boolean requestsEnabled;
    public boolean timetableEnabled;
    public boolean mediaEnabled;
    public boolean messagesEnabled;
    public boolean pickUpsEnabled;
    public boolean menuEnabled;
    public boolean regulationsEnabled;
    public boolean attendanceEnabled;
    public boolean eventsEnabled;
    public boolean agendaEnabled;
    public String guid;

    @JsonProperty("children")
    public List<ChildrenEntity> children;
    @JsonProperty("contacts")
    public List<ContactEntity> contacts;
    /**
     * Bound by field name like the flags; null when absent.
     */
    public List<String> attendanceUUIDs;
}
