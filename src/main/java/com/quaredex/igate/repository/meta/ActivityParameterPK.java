/*
 * Embeddable composite key made of an activity id and an integer parameter position. Equality and
 * hashing use both fields and tolerate a null id. Ordering sorts by id, then by position.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class ActivityParameterPK implements Serializable, Comparable<ActivityParameterPK> {

	private static final long serialVersionUID = 363138883233089855L;
	
	//액티비티 ID
	@Column(name = "ACTIVITY_ID")
	private String activityId;
	//파라메터 순서
	@Column(name = "PARAMETER_ORDER")
	private int parameterOrder;
	
	public ActivityParameterPK() {}

	public ActivityParameterPK(String activityId, int parameterOrder) {
		this.activityId = activityId;
		this.parameterOrder = parameterOrder;
	}

	public String getActivityId() {
		return activityId;
	}
	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}
	public int getparameterOrder() {
		return parameterOrder;
	}
	public void setParameterOrder(int parameterOrder) {
		this.parameterOrder = parameterOrder;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((activityId == null) ? 0 : activityId.hashCode());
		// Adds the order directly after folding in the id hash, or 0 for a null id.
		result = prime * result + parameterOrder;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ActivityParameterPK other = (ActivityParameterPK) obj;
		if (activityId == null) {
			if (other.activityId != null)
				return false;
		} else if (!activityId.equals(other.activityId))
			return false;
		if (parameterOrder != other.parameterOrder)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Used when logging keys, in a form such as ActivityParameterPK [activityId=A1,
		// parameterOrder=2].
		return "ActivityParameterPK [activityId=" + activityId + ", parameterOrder=" + parameterOrder + "]";
	}

	@Override
	public int compareTo(ActivityParameterPK o) {
		// A null activityId on either side throws NullPointerException here.
		int ret = this.activityId.compareTo(o.activityId);
		// When the ids tie, the sign of the difference decides the order. For example, orders 2
		// and 5 give -3, so position 2 sorts first.
		return 0 == ret ? this.parameterOrder - o.parameterOrder : ret;
	}
	
}
