/*
 * Stores one checkpoint blob per interface in IGT_DATA_TRANSACTION_POINT. The row is keyed by the
 * interface id alone, so each interface has at most one row.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "IGT_DATA_TRANSACTION_POINT")
@Proxy(lazy = false)
public class InterfaceCheckPoint implements Serializable {

	private static final long serialVersionUID = -821474022077230673L;

	@Id
	@Column(name = "INTERFACE_ID")
	private String interfaceId;
	
	/**
	 * The blob is read and written as a whole byte array through Hibernate's materialized blob
	 * type. The getter returns the held array itself, so changes a caller makes to it change the
	 * entity's state.
	 */
	@Lob
	@Type(type="org.hibernate.type.MaterializedBlobType")
	@Column(name = "CHECK_POINT")
	private byte[] checkPoint;
	
	public String getInterfaceId() {
		return interfaceId;
	}

	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

	public byte[] getCheckPoint() {
		return checkPoint;
	}

	public void setCheckPoint(byte[] checkPoint) {
		this.checkPoint = checkPoint;
	}
}
