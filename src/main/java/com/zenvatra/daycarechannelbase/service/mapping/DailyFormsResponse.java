package com.zenvatra.daycarechannelbase.service.mapping;

import com.zenvatra.daycarechannelbase.data.DailyFormEntity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Class for handling web response regarding daily forms request
 */
public class DailyFormsResponse
{
    /**
     * No ignoreUnknown here, so extra keys follow the mapper's unknown-property setting.
     */
    @JsonProperty("dailyForms")
    public List<DailyFormEntity> dailyForms;
}
