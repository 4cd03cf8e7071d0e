/*
 * Composite key of a component target, pairing COMPONENT_ID with COMPONENT_TARGET_ID, with
 * equality by value and ordering by component id, then target id.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * <pre>
 * com.quaredex.igate.repository.meta
 *     - MonitorComponentTargetPK.java
 * 
 * 모니터링 도메인
 * 
 * </pre>
 * 
 */
@Embeddable
public class MonitorComponentTargetPK implements Serializable, Comparable<MonitorComponentTargetPK> {

	private static final long serialVersionUID = -6644657528697715411L;

	
	@Column(name="COMPONENT_ID")
	private String componentId;
	
	@Column(name="COMPONENT_TARGET_ID")
	private String componentTargetId;

	
	public String getComponentId() {
		return componentId;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public String getComponentTargetId() {
		return componentTargetId;
	}

	public void setComponentTargetId(String componentTargetId) {
		this.componentTargetId = componentTargetId;
	}
	
	
	/**
	 * Combines both fields with the usual 31-multiplier scheme and counts null as 0; with both
	 * fields null the result is 31 * (31 * 1 + 0) + 0 = 961. Keys that are equal by equals always
	 * get equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((componentId == null) ? 0 : componentId.hashCode());
		result = prime
				* result
				+ ((componentTargetId == null) ? 0 : componentTargetId
						.hashCode());
		return result;
	}
	/**
	 * Two keys are equal only when both fields match, with null matching only null; the exact
	 * getClass check means an instance of a subclass never equals a plain key.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MonitorComponentTargetPK other = (MonitorComponentTargetPK) obj;
		if (componentId == null) {
			if (other.componentId != null)
				return false;
		} else if (!componentId.equals(other.componentId))
			return false;
		if (componentTargetId == null) {
			if (other.componentTargetId != null)
				return false;
		} else if (!componentTargetId.equals(other.componentTargetId))
			return false;
		return true;
	}
	/**
	 * Unlike equals, this throws NullPointerException on a null field. Example: ("A","2") against
	 * ("A","10") ties on componentId, then '2' is greater than '1', so the second key sorts first.
	 */
	@Override
	public int compareTo(MonitorComponentTargetPK o) {
		int ret = this.componentId.compareTo(o.componentId);
		return 0 != ret ? ret : this.componentTargetId.compareTo(o.componentTargetId);
	}
}
