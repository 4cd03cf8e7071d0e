/*
 * Maps a row of IGT_MONITOR_UNIT_TYPE, a lookup keyed by a UNIT_TYPE string with a usage flag.
 * MonitorComponent and MonitorItem store UNIT_TYPE as a plain string column, not as a mapped link
 * to this entity.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * <pre>
 * com.quaredex.igate.repository.meta
 *     - MonitorUnitType.java
 * 
 * Unit Type 도메인
 * 
 * </pre>
 * 
 */
@Entity
@Table(name="IGT_MONITOR_UNIT_TYPE")
@Proxy(lazy=false)
public class MonitorUnitType implements Serializable {
	
	private static final long serialVersionUID = -5178783315352426193L;
	
	@Id
	@Column(name="UNIT_TYPE")
	private String unitType;
	@Column(name="USE_YN")
	private char useYn;

	public String getUnitType() {
		return unitType;
	}

	public void setUnitType(String unitType) {
		this.unitType = unitType;
	}

	public char getUseYn() {
		return useYn;
	}

	public void setUseYn(char useYn) {
		this.useYn = useYn;
	}
}
