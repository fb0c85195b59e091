/*
 * Stores one invoice for a child, both as an ORMLite table row and as an object Jackson fills from
 * JSON, where unknown keys are skipped. The saved link to the child is the child column, which
 * holds the child's row id. The products on the invoice are reached through
 * AccountingInvoiceProductEntity rows.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountingInvoiceEntity extends DaycareChannelEntity {
	private static final String CHILD_FIELD_NAME = "child";

	/**
	 * The database assigns this on insert, so an instance that has not been created yet still
	 * holds 0.
	 */
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public boolean deleted;
	@DatabaseField
	public String invoiceNumber;
	@DatabaseField
	public int frameworkId;
	@DatabaseField
	public int invoiceSharingId;
	@DatabaseField
	public float amount;
	@DatabaseField
	public float balance;
	@DatabaseField
	public String invoiceId;
	@DatabaseField
	public String customerId;
	@DatabaseField
	public String viewLink;
	@DatabaseField
	@JsonDeserialize(using = DaycareDateDeSerializer.class)
	public Date invoiceDate;
	@DatabaseField
	@JsonDeserialize(using = DaycareDateDeSerializer.class)
	public Date dueDate;
	@DatabaseField
	public boolean isRead;
	@DatabaseField
	public Date modifyDate;

	/**
	 * With foreignAutoRefresh, reading an invoice also loads this child's fields. Jackson never
	 * sets this field, so code must link the child before saving.
	 */
	@DatabaseField(columnName = CHILD_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	@JsonIgnore
	public ChildEntity child;
	/**
	 * This is not a table column. It only carries the child id read from JSON and is lost once the
	 * invoice is saved and read back.
	 */
	public int childId;

	/**
	 * This is lazy: the join rows are queried through their invoice column when the collection is
	 * iterated, not when the invoice is read.
	 */
	@ForeignCollectionField(eager = false)
	@JsonIgnore
	public ForeignCollection<AccountingInvoiceProductEntity> invoiceProducts;
	/**
	 * Filled only from JSON and never stored; the saved product links are the join rows above.
	 */
	public List<String> productIds;

	@Override
	public List<?> getAll() {
		return null;
	}
}
