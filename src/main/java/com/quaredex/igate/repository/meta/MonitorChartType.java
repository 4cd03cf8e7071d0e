/*
 * JPA entity for IGT_MONITOR_CHART_TYPE, keyed by the chart type string and holding a
 * single-character USE_YN flag. MonitorChartGroup rows refer to it by CHART_TYPE.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_MONITOR_CHART_TYPE")
@Proxy(lazy = false)
public class MonitorChartType implements Serializable {
	private static final long serialVersionUID = -6243354706421610185L;
	
	@Id
	@Column(name = "CHART_TYPE")
	private String chartType;
	
	/**
	 * A primitive char, so an instance that has not been set or loaded holds the zero character
	 * rather than a letter.
	 */
	@Column(name = "USE_YN")
	private char useYn;

	public String getChartType() {
		return chartType;
	}
	
	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public char getUseYn() {
		return useYn;
	}
	
	public void setUseYn(char useYn) {
		this.useYn = useYn;
	}

}
