/*
 * Stores a product that invoices can reference. It is persisted by ORMLite and read from JSON,
 * where unknown keys are ignored.
 */
package com.zenvatra.daycarechannelbase.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountingProductEntity extends DaycareChannelEntity{
	/**
	 * Local row id, assigned on insert; it is separate from the productId string.
	 */
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public boolean deleted;
	@DatabaseField
	public String productId;
	@DatabaseField
	public String name;
	@DatabaseField
	public int frameworkId;
	
	/**
	 * Lazily loads the join rows whose product column holds this product's id. Jackson leaves it
	 * untouched.
	 */
	@ForeignCollectionField(eager = false)
	@JsonIgnore
	public ForeignCollection<AccountingInvoiceProductEntity> productInvoices;
	
	@Override
	public List<?> getAll() {
		return null;
	}
}
