/*
 * Maps a row of IGT_MONITOR_TARGET_TYPE, a lookup keyed by the TARGET_TYPE string that
 * MonitorTargetGroup joins on, with a usage flag.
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
 *     - MonitorTargetType.java
 * 
 * Target Type 도메인
 * 
 * </pre>
 * 
 */
@Entity
@Table(name="IGT_MONITOR_TARGET_TYPE")
@Proxy(lazy=false)
public class MonitorTargetType implements Serializable {

	private static final long serialVersionUID = -5175439202143109725L;
	
	@Id
	@Column(name="TARGET_TYPE")
	private String targetType;
	@Column(name="USE_YN")
	private char useYn;
	
	public String getTargetType() {
		return targetType;
	}
	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}
	public char getUseYn() {
		return useYn;
	}
	public void setUseYn(char useYn) {
		this.useYn = useYn;
	}
}
