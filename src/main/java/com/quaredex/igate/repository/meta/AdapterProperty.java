/*
 * Maps one row of IGT_ADAPTER_PROPERTY, a name/value pair of an Adapter keyed by an embedded
 * AdapterPropertyPK, and is what Adapter's getProperty overloads read. The cipher, require and
 * description fields are transient and never stored; compareTo orders by pk.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;

/**
 * 어댑터 속성 Entity.
 *
 */
@Entity
@Table(name = "IGT_ADAPTER_PROPERTY")
@Proxy(lazy = false)
public class AdapterProperty implements Serializable, Comparable<AdapterProperty> {
	private static final long serialVersionUID = -5091249155031403397L;

	@EmbeddedId		// Composite PK
	private AdapterPropertyPK pk;
	
	@Column(name = "PROPERTY_VALUE")
	@FieldRestriction(unformalize = 'E', nullable = false)
	private String propertyValue;
	
	/**
	 * Read-only link: ADAPTER_ID is written from the pk, so the pk's adapter id must match this
	 * adapter for Adapter.getProperty to find the entry.
	 */
	@ManyToOne
	@JoinColumn(name = "ADAPTER_ID", nullable=false, insertable=false, updatable=false)
	private Adapter adapter;
	
	/**
	 * Transient flags live only in memory and return to false whenever the entity is loaded again
	 * from the database.
	 */
	@Transient
	private boolean cipher;
	
	@Transient
	private boolean require;
	
	@Transient
	private String propertyDesc;
	
	public AdapterPropertyPK getPk() {
		return pk;
	}

	public void setPk(AdapterPropertyPK pk) {
		this.pk = pk;
	}

	/**
	 * Raw text that the Adapter getProperty overloads return or parse.
	 */
	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
	
	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
	}
	
	public boolean isCipher() {
		return cipher;
	}

	public void setCipher(boolean cipher) {
		this.cipher = cipher;
	}

	public boolean isRequire() {
		return require;
	}

	public void setRequire(boolean require) {
		this.require = require;
	}

	public String getPropertyDesc() {
		return propertyDesc;
	}

	public void setPropertyDesc(String propertyDesc) {
		this.propertyDesc = propertyDesc;
	}

	@Override
	public int compareTo(AdapterProperty o) {
		return pk.compareTo(o.pk);
	}
}
