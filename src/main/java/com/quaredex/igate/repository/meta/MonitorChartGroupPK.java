/*
 * Composite identifier that pairs a chart type with a chart group as one JPA embedded key, with
 * value-based equality. It is not Comparable, so sorted collections need their own comparator.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_MONITOR_CHART_GROUP: CHART_TYPE, CHART_GROUP.
 */
@Embeddable
public class MonitorChartGroupPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "CHART_TYPE")
	private String chartType;
	@Column(name = "CHART_GROUP")
	private String chartGroup;

	/**
	 * JPA needs a no-argument constructor to create the embeddable.
	 */
	public MonitorChartGroupPK() {
	}

	public MonitorChartGroupPK(String chartType, String chartGroup) {
		this.chartType = chartType;
		this.chartGroup = chartGroup;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public String getChartGroup() {
		return chartGroup;
	}

	public void setChartGroup(String chartGroup) {
		this.chartGroup = chartGroup;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null fields, so a key that is only partly filled can still be
		// hashed and looked up.
		return Objects.hash(chartType, chartGroup);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances never compare equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		MonitorChartGroupPK other = (MonitorChartGroupPK) obj;
		return Objects.equals(chartType, other.chartType) && Objects.equals(chartGroup, other.chartGroup);
	}
}
