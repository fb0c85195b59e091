/*
 * Jackson binding for the combined feed payload: a nested registration-details object plus one
 * list per kind of data (activities, daily forms, invoices, products, albums, text messages,
 * subscriptions, media, pick-ups, requests). Each list binds from its own key, unknown keys are
 * skipped, and any key absent from the JSON leaves its field null.
 */
package com.zenvatra.daycarechannelbase.service.mapping;

import com.zenvatra.daycarechannelbase.data.AccountingInvoiceEntity;
import com.zenvatra.daycarechannelbase.data.AccountingProductEntity;
import com.zenvatra.daycarechannelbase.data.ActivityEntity;
import com.zenvatra.daycarechannelbase.data.AlbumEntity;
import com.zenvatra.daycarechannelbase.data.ChildSubscriptionEntity;
import com.zenvatra.daycarechannelbase.data.DailyFormEntity;
import com.zenvatra.daycarechannelbase.data.MediaEntity;
import com.zenvatra.daycarechannelbase.data.PickUpEntity;
import com.zenvatra.daycarechannelbase.data.RequestEntity;
import com.zenvatra.daycarechannelbase.data.TextMessageEntity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Class for handling web response regarding feeds request
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FeedsResponse
{
    /**
     * Parsed with RegisterParentResponse's own mapping, so its flags, children and contacts arrive
     * nested here.
     */
    @JsonProperty("registrationDetails")
    public RegisterParentResponse registrationDetails;
    @JsonProperty("activities")
    public List<ActivityEntity> activities;
    /**
     * The feed uses the singular key "dailyForm" for this list.
     */
    @JsonProperty("dailyForm")
    public List<DailyFormEntity> dailyForm;

    /**
     * Here the keys are "accountingInvoices" and "accountingProducts", while InvoicesResponse
     * reads "invoices" and "products".
     */
    @JsonProperty("accountingInvoices")
    public List<AccountingInvoiceEntity> accountingInvoices;
    @JsonProperty("accountingProducts")
    public List<AccountingProductEntity> accountingProducts;
    @JsonProperty("albums")
    public List<AlbumEntity> albums;
    @JsonProperty("textMessages")
    public List<TextMessageEntity> textMessages;
    @JsonProperty("childSubscriptions")
    public List<ChildSubscriptionEntity> childSubscriptions;
    @JsonProperty("media")
    public List<MediaEntity> media;
    @JsonProperty("pickups")
    public List<PickUpEntity> pickups;
    @JsonProperty("requests")
    public List<RequestEntity> requests;
}
