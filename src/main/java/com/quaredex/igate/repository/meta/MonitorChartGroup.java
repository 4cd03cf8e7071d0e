/*
 * JPA entity for a row of IGT_MONITOR_CHART_GROUP, identified by a MonitorChartGroupPK and linked
 * to its MonitorChartType through CHART_TYPE. That column is not insertable or updatable here, so
 * the key decides its value and the association is read-only.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_MONITOR_CHART_GROUP")
@Proxy(lazy = false)
public class MonitorChartGroup implements Serializable {
	private static final long serialVersionUID = -5796505968750575237L;
	
	@EmbeddedId
	private MonitorChartGroupPK pk;
	
	@ManyToOne
	@JoinColumn(name = "CHART_TYPE", nullable = false, insertable = false, updatable = false)
	private MonitorChartType monitorChartType;

	public MonitorChartGroupPK getPk() {
		return pk;
	}

	public void setPk(MonitorChartGroupPK pk) {
		this.pk = pk;
	}

	public MonitorChartType getMonitorChartType() {
		return monitorChartType;
	}

	public void setMonitorChartType(MonitorChartType monitorChartType) {
		this.monitorChartType = monitorChartType;
	}

}
