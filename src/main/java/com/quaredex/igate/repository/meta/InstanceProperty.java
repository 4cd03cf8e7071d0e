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
 * 인스턴스 속성에 대한 메타
 */
@Entity
@Table(name = "IGT_INSTANCE_PROPERTY")
@Proxy(lazy = false)
public class InstanceProperty implements Serializable, Comparable<InstanceProperty> {
	/** serialVersionUID */
	private static final long serialVersionUID = -1046759149238585400L;

	/** 인스턴스 속성의 primary key */
	@EmbeddedId
	private InstancePropertyPK pk;

	/** 속성 값 */
	@Column(name = "PROPERTY_VALUE")
	@FieldRestriction(unformalize = 'E', nullable = false)
	private String propertyValue;

	/** 인스턴스와의 연결 */
	@ManyToOne
	@JoinColumn(name = "INSTANCE_ID", nullable = false, insertable = false, updatable = false)
	private Instance instance;

	/** 암호 */
	@Transient
	private boolean cipher;

	/** 필수 */
	@Transient
	private boolean require;

	/** 설명 */
	@Transient
	private String propertyDesc;

	/**
	 * @return 인스턴스 속성의 primary key
	 */
	public InstancePropertyPK getPk() {
		return pk;
	}

	/**
	 * @param pk 인스턴스 속성의 primary key
	 */
	public void setPk(InstancePropertyPK pk) {
		this.pk = pk;
	}

	/**
	 * @return 속성 값
	 */
	public String getPropertyValue() {
		return propertyValue;
	}

	/**
	 * @param propertyValue 속성 값
	 */
	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	/**
	 * @return 인스턴스와의 연결
	 */
	public Instance getInstance() {
		return instance;
	}

	/**
	 * @param instance 인스턴스와의 연결
	 */
	public void setInstance(Instance instance) {
		// The INSTANCE_ID column is neither inserted nor updated through this relation; the pk is
		// what writes it, so the pk's instance id must match this instance.
		this.instance = instance;
	}

	/**
	 * @return 암호
	 */
	public boolean isCipher() {
		return cipher;
	}

	/**
	 * @param cipher 암호
	 */
	public void setCipher(boolean cipher) {
		// This flag is not persisted and must be set in memory before Instance.getProperty
		// decrypts this value.
		this.cipher = cipher;
	}

	/**
	 * @return 필수
	 */
	public boolean isRequire() {
		return require;
	}

	/**
	 * @param require 필수
	 */
	public void setRequire(boolean require) {
		this.require = require;
	}

	/**
	 * @return 설명
	 */
	public String getPropertyDesc() {
		return propertyDesc;
	}

	/**
	 * @param propertyDesc 설명
	 */
	public void setPropertyDesc(String propertyDesc) {
		this.propertyDesc = propertyDesc;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(InstanceProperty o) {
		// Ordering is exactly that of the primary key. Both this object and o must have a pk set.
		return pk.compareTo(o.pk);
	}
}
