/*
 * Maps a row of IGT_MONITOR_TARGET_GROUP, identified by an embedded MonitorTargetGroupPK, and
 * links it to a MonitorTargetType through the TARGET_TYPE column.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * <pre>
 * com.quaredex.igate.repository.meta
 *     - MonitorTargetGroup.java
 * 
 * Target Group 도메인
 * 
 * </pre>
 * 
 */
@Entity
@Table(name="IGT_MONITOR_TARGET_GROUP")
@Proxy(lazy=false)
public class MonitorTargetGroup implements Serializable {

	private static final long serialVersionUID = 7998773398403518090L;

	@EmbeddedId
	private MonitorTargetGroupPK pk;
    
	/**
	 * Read-only association: Hibernate neither inserts nor updates TARGET_TYPE through this field,
	 * so pointing it at another type does not change the stored row.
	 */
	@ManyToOne
	@JoinColumn(name="TARGET_TYPE", nullable=false, insertable=false, updatable=false)
	private MonitorTargetType monitorTargetType;
	
	public MonitorTargetGroupPK getPk() {
		return pk;
	}
	public void setPk(MonitorTargetGroupPK pk) {
		this.pk = pk;
	}
	public MonitorTargetType getMonitorTargetType() {
		return monitorTargetType;
	}
	public void setMonitorTargetType(MonitorTargetType monitorTargetType) {
		this.monitorTargetType = monitorTargetType;
	}
}
