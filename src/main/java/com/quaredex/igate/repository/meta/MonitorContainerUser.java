/*
 * Maps a row of IGT_MONITOR_CONTAINER_USER, keyed by a container id and a user id, to the
 * MonitorContainer it belongs to. The association on CONTAINER_ID is read-only, so pk.containerId
 * is what places a saved row in a container's monitorContainerUsers list.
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
 *     - MonitorContainerUser.java
 * 
 * 모니터링 컨테이너 유저 도메인
 * 
 * </pre>
 * 
 */
@Entity
@Table(name="IGT_MONITOR_CONTAINER_USER")
@Proxy(lazy=false)
public class MonitorContainerUser implements Serializable, Comparable<MonitorContainerUser> {

	private static final long serialVersionUID = 5113266615844864788L;
	
    @EmbeddedId
    private MonitorContainerUserPK pk;
    
	@ManyToOne
	@JoinColumn(name="CONTAINER_ID", nullable=false, insertable=false, updatable=false)
	private MonitorContainer monitorContainer;
	
	public MonitorContainerUserPK getPk() {
		return pk;
	}
	public void setPk(MonitorContainerUserPK pk) {
		this.pk = pk;
	}
	public MonitorContainer getMonitorContainer() {
		return monitorContainer;
	}
	public void setMonitorContainer(MonitorContainer monitorContainer) {
		this.monitorContainer = monitorContainer;
	}
	/**
	 * Delegates to the key's ordering and throws NullPointerException if either pk is null.
	 */
	@Override
	public int compareTo(MonitorContainerUser o) {
		return this.pk.compareTo(o.pk);
	}
}
