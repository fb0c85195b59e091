/*
 * Stores a child's recurring attendance plan: one flag for each weekday, a day count, a start and
 * end date, and check-in and check-out times. In JSON each weekday arrives under its own short
 * key, and startDate and endDate are parsed by DaycareDateDeSerializer. The owning child is saved
 * through the child column, while childId only carries the value read from JSON.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChildSubscriptionEntity extends DaycareChannelEntity {
	private static final String CHILD_FIELD_NAME = "child";

	@DatabaseField(generatedId = true)
	public int id;

    /**
     * Indexed so that lookups by this id stay fast; it is separate from the generated row id.
     */
    @DatabaseField(index = true)
    public int childSubscriptionId;

    @DatabaseField
    @JsonProperty("s")
    public boolean sunday;

    @DatabaseField
    @JsonProperty("m")
    public boolean monday;
    
    @DatabaseField
    @JsonProperty("t")
    public boolean tuesday;
    
    @DatabaseField
    @JsonProperty("w")
    public boolean wednesday;
    
    @DatabaseField
    @JsonProperty("th")
    public boolean thursday;
    
    @DatabaseField
    @JsonProperty("f")
    public boolean friday;
    
    @DatabaseField
    @JsonProperty("sat")
    public boolean saturday;
    
    @DatabaseField
    public boolean deleted;
    
    @DatabaseField
    public boolean isRead;
    
    /**
     * A stored count; the code here does not derive it from the weekday flags.
     */
    @DatabaseField
    public int numberOfDays;
    
    @DatabaseField
    @JsonDeserialize(using = DaycareDateDeSerializer.class)
    public Date startDate;
    
    @DatabaseField
    @JsonDeserialize(using = DaycareDateDeSerializer.class)
    public Date endDate;
    
    /**
     * This field has no custom deserializer, unlike startDate and endDate, so Jackson's default
     * Date handling applies to it.
     */
    @DatabaseField
    public Date modifyDate;
    
    /**
     * Kept as raw strings, unlike the long times in ClassScheduleEntity; no parsing happens here.
     */
    @DatabaseField
    public String checkInTime;
    
    @DatabaseField
    public String checkOutTime;
    
		
	/**
	 * Auto-refreshed on read and hidden from JSON, so it must be assigned before saving.
	 */
	@DatabaseField(columnName = CHILD_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	@JsonIgnore
	public ChildEntity child;
	/**
	 * Not a table column; it only holds the child id from JSON.
	 */
	public int childId;
	
	@Override
	public List<?> getAll() {
		return null;
	}
}
