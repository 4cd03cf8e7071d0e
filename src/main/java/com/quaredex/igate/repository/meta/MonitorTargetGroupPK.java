/*
 * Composite identifier that pairs a target type with a target group as one JPA embedded key, with
 * value-based equality. It is not Comparable, so sorted collections need their own comparator.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_MONITOR_TARGET_GROUP: TARGET_TYPE, TARGET_GROUP.
 */
@Embeddable
public class MonitorTargetGroupPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "TARGET_TYPE")
	private String targetType;
	@Column(name = "TARGET_GROUP")
	private String targetGroup;

	/**
	 * JPA needs a no-argument constructor to create the embeddable.
	 */
	public MonitorTargetGroupPK() {
	}

	public MonitorTargetGroupPK(String targetType, String targetGroup) {
		this.targetType = targetType;
		this.targetGroup = targetGroup;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public String getTargetGroup() {
		return targetGroup;
	}

	public void setTargetGroup(String targetGroup) {
		this.targetGroup = targetGroup;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null fields, so a key that is only partly filled can still be
		// hashed and used in maps.
		return Objects.hash(targetType, targetGroup);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances never compare equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		MonitorTargetGroupPK other = (MonitorTargetGroupPK) obj;
		return Objects.equals(targetType, other.targetType) && Objects.equals(targetGroup, other.targetGroup);
	}
}
