/*
 * JPA entity for one row of IGT_INTERFACE_PROPERTY: a property value keyed by InterfacePropertyPK
 * and linked many-to-one to its owning Interface. The cipher, require and propertyDesc fields are
 * Transient, so they are never read from or written to the table and a caller must fill them after
 * loading. Instances sort by their key through compareTo.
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

@Entity
@Table(name = "IGT_INTERFACE_PROPERTY")
@Proxy(lazy = false)
public class InterfaceProperty implements Serializable, Comparable<InterfaceProperty> {

	private static final long serialVersionUID = -7891412870301308819L;

	@EmbeddedId
	private InterfacePropertyPK pk;

	@Column(name = "PROPERTY_VALUE")
	@FieldRestriction(unformalize = 'E', nullable = false)
	private String propertyValue;

	/**
	 * insertable and updatable are false, so Hibernate never writes INTERFACE_ID from this
	 * reference; setting it only changes the in-memory object.
	 */
	@ManyToOne
	@JoinColumn(name = "INTERFACE_ID", nullable = false, insertable = false, updatable = false)
	private Interface interfaceObject;

	/**
	 * Transient, like require and propertyDesc below: it defaults to false after every load and is
	 * lost when the entity is reloaded.
	 */
	@Transient
	private boolean cipher;

	@Transient
	private boolean require;

	@Transient
	private String propertyDesc;

	public InterfacePropertyPK getPk() {
		return pk;
	}

	public void setPk(InterfacePropertyPK pk) {
		this.pk = pk;
	}

	public String getPropertyValue() {
		return this.propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public Interface getInterfaceObject() {
		return interfaceObject;
	}

	public void setInterfaceObject(Interface interfaceObject) {
		this.interfaceObject = interfaceObject;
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
	 * Delegates to the key's own ordering, so this object's pk must be set or a
	 * NullPointerException is thrown.
	 */
	@Override
	public int compareTo(InterfaceProperty o) {
		return pk.compareTo(o.pk);
	}
}
