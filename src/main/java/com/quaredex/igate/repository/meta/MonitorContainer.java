/*
 * Maps one row of IGT_MONITOR_CONTAINER as the root of a monitoring layout. It owns its
 * MonitorComponent rows and its MonitorContainerUser rows through two lists, each mapped by the
 * child's monitorContainer field. Loading a container eagerly loads both lists, each with its own
 * SELECT, and each component loads its targets the same way, so one find pulls the whole tree.
 * Saving or deleting the container cascades to both lists, and rows removed from either list are
 * deleted.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.EmbeddedMeta;
import com.quaredex.imanager.repository.Name;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

/**
 * <pre>
 * com.quaredex.igate.repository.meta
 *     - MonitorContainer.java
 * 
 * 모니터링 도메인
 * 
 * </pre>
 * 
 */
@Entity
@Table(name="IGT_MONITOR_CONTAINER")
@Proxy(lazy=false)
public class MonitorContainer implements Serializable, EmbeddedMeta {

	private static final long serialVersionUID = 7487284263604029253L;

	
	@Id
	@Column(name="CONTAINER_ID")
	private String containerId;
	@Name
	@Column(name="CONTAINER_NAME")
	private String containerName;
	@Column(name="CONTAINER_WIDTH")
	private int containerWidth;
	@Column(name="CONTAINER_HEIGHT")
	private int containerHeight;
	@Column(name="REMARK_YN")
	private char remarkYn;
	@Column(name="DARKMODE_YN")
	private char darkmodeYn;
	@Column(name="USE_YN")
	private char useYn = 'Y';
	/**
	 * No code in this class sets this timestamp; it changes only through its setter.
	 */
	@Column(name = "UPDATE_TIMESTAMP")
	private Timestamp updateTimestamp;
	
    /**
     * Children take CONTAINER_ID from their own containerId or key field, not from membership in
     * this list. Adding a child here without setting that id does not link it to this container in
     * the stored rows.
     */
    @OneToMany(cascade=CascadeType.ALL, fetch=FetchType.EAGER, mappedBy="monitorContainer", orphanRemoval=true)
    @Fetch(FetchMode.SELECT)
    private List<MonitorComponent> monitorComponents;
    
    @OneToMany(cascade=CascadeType.ALL, fetch=FetchType.EAGER, mappedBy="monitorContainer", orphanRemoval=true)
    @Fetch(FetchMode.SELECT)
    private List<MonitorContainerUser> monitorContainerUsers;

    
	public String getContainerId() {
		return containerId;
	}
	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}
	public String getContainerName() {
		return containerName;
	}
	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
	public int getContainerWidth() {
		return containerWidth;
	}
	public void setContainerWidth(int containerWidth) {
		this.containerWidth = containerWidth;
	}
	public int getContainerHeight() {
		return containerHeight;
	}
	public void setContainerHeight(int containerHeight) {
		this.containerHeight = containerHeight;
	}
	public char getRemarkYn() {
		return remarkYn;
	}
	public void setRemarkYn(char remarkYn) {
		this.remarkYn = remarkYn;
	}
	public char getDarkmodeYn() {
		return darkmodeYn;
	}
	public void setDarkmodeYn(char darkmodeYn) {
		this.darkmodeYn = darkmodeYn;
	}
	public Timestamp getUpdateTimestamp() {
		return updateTimestamp;
	}
	public void setUpdateTimestamp(Timestamp updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}
	public char getUseYn() {
		return useYn;
	}
	public void setUseYn(char useYn) {
		this.useYn = useYn;
	}
	public List<MonitorComponent> getMonitorComponents() {
		return monitorComponents;
	}
	public void setMonitorComponents(List<MonitorComponent> monitorComponents) {
		this.monitorComponents = monitorComponents;
	}
	public List<MonitorContainerUser> getMonitorContainerUsers() {
		return monitorContainerUsers;
	}
	public void setMonitorContainerUsers(List<MonitorContainerUser> monitorContainerUsers) {
		this.monitorContainerUsers = monitorContainerUsers;
	}
	
	@Override
	public boolean isEmbedded() {
		return true;
	}
}
