/*
 * Maps one row of IGT_MONITOR_ITEM, which MonitorComponent refers to by ITEM_ID. Besides its own
 * columns it carries two lists of chart groups and target groups that are not persisted. Hibernate
 * leaves those lists null on load, and they hold whatever a caller assigns through the setters.
 * The entity has no mapped associations, so saving it writes only its scalar columns.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.Name;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;

/**
 * <pre>
 * com.quaredex.igate.repository.meta
 *     - MonitorItem.java
 * 
 * 모니터링 도메인
 * 
 * </pre>
 * 
 */
@Entity
@Table(name="IGT_MONITOR_ITEM")
@Proxy(lazy=false)
public class MonitorItem implements Serializable {

	private static final long serialVersionUID = -1053604558986105039L;

	@Id
	@Column(name="ITEM_ID")
	private String itemId;
	@Column(name="UNIT_TYPE")
	private String unitType;
	/**
	 * chartGroup and targetGroup are plain string columns; no mapping here ties them to the
	 * transient group lists.
	 */
	@Column(name="CHART_GROUP")
	private String chartGroup;
	@Column(name="TARGET_GROUP")
	private String targetGroup;
	@Column(name="ITEM_ICON")
	private String itemIcon;
	@Name
	@Column(name="ITEM_NAME")
	private String itemName;
	@Column(name="INOUT_EXIST_YN")
	private char inOutExistYn;
	
	@Transient
	private List<MonitorChartGroup> monitorChartGroup;
	@Transient
	private List<MonitorTargetGroup> monitorTargetGroup;
	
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
	public String getChartGroup() {
		return chartGroup;
	}
	public void setChartGroup(String chartGroup) {
		this.chartGroup = chartGroup;
	}
	public String getTargetGroup() {
		return targetGroup;
	}
	public void setTargetGroup(String targetGroup) {
		this.targetGroup = targetGroup;
	}
	public String getItemIcon() {
		return itemIcon;
	}
	public void setItemIcon(String itemIcon) {
		this.itemIcon = itemIcon;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public char getInOutExistYn() {
		return inOutExistYn;
	}
	public void setInOutExistYn(char inOutExistYn) {
		this.inOutExistYn = inOutExistYn;
	}
	public List<MonitorChartGroup> getMonitorChartGroup() {
		return monitorChartGroup;
	}
	public void setMonitorChartGroup(List<MonitorChartGroup> monitorChartGroup) {
		this.monitorChartGroup = monitorChartGroup;
	}
	public List<MonitorTargetGroup> getMonitorTargetGroup() {
		return monitorTargetGroup;
	}
	public void setMonitorTargetGroup(List<MonitorTargetGroup> monitorTargetGroup) {
		this.monitorTargetGroup = monitorTargetGroup;
	}
}
