/*
 * JPA entity for one key/value row in IGT_SERVICE_PROPERTY, owned by a Service, which keys its
 * property map by this row's pk. Only pk and propertyValue are columns here. The cipher, require
 * and propertyDesc flags live only in memory. Rows sort by their pk.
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
 * 서비스 속성
 */
@Entity
@Table(name="IGT_SERVICE_PROPERTY")
@Proxy(lazy=false)
public class ServiceProperty implements Serializable, Comparable<ServiceProperty> {
	private static final long serialVersionUID = -7891412870301308819L;

	@EmbeddedId
	private ServicePropertyPK pk;
	
	@Column(name="PROPERTY_VALUE")
	@FieldRestriction(unformalize='E',nullable=false)
	private String propertyValue;
	
	/**
	 * SERVICE_ID is neither inserted nor updated through this field. Reassigning it only changes
	 * in-memory navigation and does not move the row to another service.
	 */
	@ManyToOne
	@JoinColumn(name="SERVICE_ID",nullable=false,insertable=false,updatable=false)
	private Service service;
	
	/**
	 * Not persisted. These three fields keep their values only on the instance that sets them.
	 */
	@Transient
	private boolean cipher;
	
	@Transient
	private boolean require;
	
	@Transient
	private String propertyDesc;
	
	public ServicePropertyPK getPk() {
		return pk;
	}

	public void setPk(ServicePropertyPK pk) {
		this.pk = pk;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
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

	/**
	 * Delegates to the pk's ordering, so both rows need a non-null pk.
	 */
	@Override
	public int compareTo(ServiceProperty o) {
		return pk.compareTo(o.pk);
	}
}
