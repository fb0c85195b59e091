/*
 * Jackson binding for an object with "invoices" and "products" arrays; other keys are ignored.
 */
package com.zenvatra.daycarechannelbase.service.mapping;

import com.zenvatra.daycarechannelbase.data.AccountingInvoiceEntity;
import com.zenvatra.daycarechannelbase.data.AccountingProductEntity;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * {"products": [], "invoices": []}
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class InvoicesResponse {
    /**
     * The annotation maps the JSON key "invoices" onto the field accountingInvoices; products
     * below works the same way.
     */
    @JsonProperty("invoices")
    public List<AccountingInvoiceEntity> accountingInvoices;
    @JsonProperty("products")
    public List<AccountingProductEntity> accountingProducts;
}
