/*
 * Maps one row of IGT_MONITOR_COMPONENT to a Hibernate entity. The entity belongs to a
 * MonitorContainer through CONTAINER_ID, may point to a MonitorItem through ITEM_ID, and owns a
 * list of MonitorComponentTarget rows. The foreign-key columns are written from the plain string
 * fields. The object associations on the same columns are read-only and are filled in when
 * Hibernate loads the row. Loading a component also loads its targets with a separate query,
 * saving or deleting it carries through to them, and instances sort by componentId.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.EmbeddedMeta;
import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Name;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

/**
 * <pre>
 * com.quaredex.igate.repository.meta
 *     - MonitorComponent.java
 * 
 * 모니터링 도메인
 * 
 * </pre>
 * 
 */
@Entity
@Table(name="IGT_MONITOR_COMPONENT")
@Proxy(lazy=false)
public class MonitorComponent implements Serializable, Comparable<MonitorComponent>, EmbeddedMeta {

	private static final long serialVersionUID = 2699453946934967296L;
	
	/**
	 * Primary key and also the sort key used by compareTo, so it must be set before instances are
	 * sorted.
	 */
	@Id
	@Column(name="COMPONENT_ID")
	private String componentId;
	@Name
	@Column(name="COMPONENT_NAME")
	@FieldRestriction(unformalize='B')
	private String componentName;
	@Column(name="COMPONENT_ORDER")
	private int componentOrder;
	@Column(name="COMPONENT_WIDTH")
	private String componentWidth;
	@Column(name="COMPONENT_HEIGHT")
	private String componentHeight;
	@Column(name="COMPONENT_TYPE")
	private String componentType;
	@Column(name="COMPONENT_TYPE_DIRECTION")
	@FieldRestriction(unformalize='B')
	private String componentTypeDirection;
	/**
	 * Holds another component's id as a plain string; no association is mapped on P_COMPONENT_ID,
	 * so nothing here checks that it names an existing row.
	 */
	@Column(name="P_COMPONENT_ID")
	private String pComponentId;
	/**
	 * The only source of the CONTAINER_ID value on insert and update, because monitorContainer
	 * maps the same column with insertable and updatable false; set it to the parent's containerId
	 * when adding a component.
	 */
	@Column(name="CONTAINER_ID")
	private String containerId;
	@Column(name="ITEM_ID")
	@FieldRestriction(unformalize='B')
	private String itemId;
	@Column(name="UNIT_TYPE")
	@FieldRestriction(unformalize='B')
	private String unitType;
	@Column(name="CHART_TYPE")
	@FieldRestriction(unformalize='B')
	private String chartType;
	@Column(name="TARGET_TYPE")
	@FieldRestriction(unformalize='B')
	private String targetType;
	@Column(name="INOUT_TYPE")
	@FieldRestriction(unformalize='B')
	private String inoutType;
	
	/**
	 * Read-only view of the owning container, and the side that MonitorContainer.monitorComponents
	 * is mapped by; assigning a different container here changes nothing in the database.
	 */
	@ManyToOne
	@JoinColumn(name="CONTAINER_ID", nullable=false, insertable=false, updatable=false)
	private MonitorContainer monitorContainer;
	/**
	 * nullable=true lets ITEM_ID be empty, in which case this stays null after loading; like
	 * monitorContainer it is never written, so change itemId instead.
	 */
	@ManyToOne
	@JoinColumn(name="ITEM_ID", nullable=true, insertable=false, updatable=false)
	private MonitorItem monitorItem;
	
    /**
     * ALL cascades persist, merge and remove to the targets, and orphanRemoval deletes a target
     * row once it is taken out of this list. FetchMode.SELECT loads the list with its own query
     * rather than a join.
     */
    @OneToMany(cascade=CascadeType.ALL, fetch=FetchType.EAGER, mappedBy="monitorComponent", orphanRemoval=true)
    @Fetch(FetchMode.SELECT)
    private List<MonitorComponentTarget> monitorComponentTargets;
    
	public String getComponentId() {
		return componentId;
	}
	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}
	public String getComponentName() {
		return componentName;
	}
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
	public int getComponentOrder() {
		return componentOrder;
	}
	public void setComponentOrder(int componentOrder) {
		this.componentOrder = componentOrder;
	}
	public String getComponentWidth() {
		return componentWidth;
	}
	public void setComponentWidth(String componentWidth) {
		this.componentWidth = componentWidth;
	}
	public String getComponentHeight() {
		return componentHeight;
	}
	public void setComponentHeight(String componentHeight) {
		this.componentHeight = componentHeight;
	}
	public String getComponentType() {
		return componentType;
	}
	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}
	public String getComponentTypeDirection() {
		return componentTypeDirection;
	}
	public void setComponentTypeDirection(String componentTypeDirection) {
		this.componentTypeDirection = componentTypeDirection;
	}
	public String getpComponentId() {
		return pComponentId;
	}
	public void setpComponentId(String pComponentId) {
		this.pComponentId = pComponentId;
	}
	public String getContainerId() {
		return containerId;
	}
	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getUnitType() {
		return unitType;
	}
	public void setUnitType(String unitType) {
		this.unitType = unitType;
	}
	public String getChartType() {
		return chartType;
	}
	public void setChartType(String chartType) {
		this.chartType = chartType;
	}
	public String getTargetType() {
		return targetType;
	}
	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}
	public String getInoutType() {
		return inoutType;
	}
	public void setInoutType(String inoutType) {
		this.inoutType = inoutType;
	}

	public MonitorContainer getMonitorContainer() {
		return monitorContainer;
	}
	public void setMonitorContainer(MonitorContainer monitorContainer) {
		this.monitorContainer = monitorContainer;
	}
	public MonitorItem getMonitorItem() {
		return monitorItem;
	}
	public void setMonitorItem(MonitorItem monitorItem) {
		this.monitorItem = monitorItem;
	}
	public List<MonitorComponentTarget> getMonitorComponentTargets() {
		return monitorComponentTargets;
	}
	public void setMonitorComponentTargets(List<MonitorComponentTarget> monitorComponentTargets) {
		this.monitorComponentTargets = monitorComponentTargets;
	}
	/**
	 * Compares componentId with String.compareTo, which goes character by character, so "C10"
	 * sorts before "C2"; a null componentId on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(MonitorComponent o) {
		return this.componentId.compareTo(o.componentId);
	}
	@Override
	public boolean isEmbedded() {
		return true;
	}
}
