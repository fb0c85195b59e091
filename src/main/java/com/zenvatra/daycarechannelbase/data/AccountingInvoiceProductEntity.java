/*
 * Joins invoices to products, one row per pair. This lets an invoice list many products and a
 * product appear on many invoices.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountingInvoiceProductEntity extends DaycareChannelEntity {
	/**
	 * Public so that queries can filter join rows by the invoice column.
	 */
	public static final String INVOICE_FIELD_NAME = "invoice";
	public static final String PRODUCT_FIELD_NAME = "product";

	@DatabaseField(generatedId = true)
	public int id;

	/**
	 * Reading a join row auto-refreshes both sides, so the invoice and the product come back
	 * filled in.
	 */
	@DatabaseField(columnName = INVOICE_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	@JsonIgnore
	public AccountingInvoiceEntity invoice;

	/**
	 * The lazy productInvoices collection of AccountingProductEntity is matched against this
	 * column.
	 */
	@DatabaseField(columnName = PRODUCT_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	@JsonIgnore
	public AccountingProductEntity product;
	
	@Override
	public List<?> getAll() {
		return null;
	}
}
