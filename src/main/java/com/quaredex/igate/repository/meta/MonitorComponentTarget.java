/*
 * Maps a row of IGT_MONITOR_COMPONENT_TARGET, keyed by a component id and a target id, back to its
 * MonitorComponent. COMPONENT_ID is written only through pk, because the monitorComponent
 * association on that column is read-only. So pk.componentId decides which component's list a
 * saved target appears in.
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
 *     - MonitorComponentTarget.java
 * 
 * 모니터링 도메인
 * 
 * </pre>
 * 
 */
@Entity
@Table(name="IGT_MONITOR_COMPONENT_TARGET")
@Proxy(lazy=false)
public class MonitorComponentTarget implements Serializable, Comparable<MonitorComponentTarget> {

	private static final long serialVersionUID = -8411191020605319255L;
	
    @EmbeddedId
	private MonitorComponentTargetPK pk;
    
	@ManyToOne
	@JoinColumn(name="COMPONENT_ID", nullable=false, insertable=false, updatable=false)
	private MonitorComponent monitorComponent;
	
	public MonitorComponentTargetPK getPk() {
		return pk;
	}
	public void setPk(MonitorComponentTargetPK pk) {
		this.pk = pk;
	}
	public MonitorComponent getMonitorComponent() {
		return monitorComponent;
	}
	public void setMonitorComponent(MonitorComponent monitorComponent) {
		this.monitorComponent = monitorComponent;
	}
	/**
	 * Delegates to the key's ordering and throws NullPointerException if either pk is null.
	 */
	@Override
	public int compareTo(MonitorComponentTarget o) {
		return this.pk.compareTo(o.pk);
	}
}
