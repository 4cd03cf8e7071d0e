/*
 * Composite identifier that pairs an instance id with a property key, so that JPA can map both
 * columns as one embedded key and collections can hash, compare and sort keys by value rather than
 * by reference.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_INSTANCE_PROPERTY: INSTANCE_ID, PROPERTY_KEY. Ordered by the same columns in turn.
 */
@Embeddable
public class InstancePropertyPK implements Serializable, Comparable<InstancePropertyPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Compares instanceId first and uses propertyKey only on a tie, both in String natural order.
	 * A null in either field makes compareTo throw NullPointerException, because
	 * Comparator.comparing does not accept null keys.
	 */
	private static final Comparator<InstancePropertyPK> ORDER = Comparator.comparing(InstancePropertyPK::getInstanceId).thenComparing(InstancePropertyPK::getPropertyKey);

	@Column(name = "INSTANCE_ID")
	private String instanceId;
	@Column(name = "PROPERTY_KEY")
	private String propertyKey;

	/**
	 * JPA needs a no-argument constructor to create the embeddable before it fills in the columns.
	 */
	public InstancePropertyPK() {
	}

	public InstancePropertyPK(String instanceId, String propertyKey) {
		this.instanceId = instanceId;
		this.propertyKey = propertyKey;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}

	@Override
	public int hashCode() {
		return Objects.hash(instanceId, propertyKey);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so an instance of a subclass is never equal to this one.
		if (obj == null || getClass() != obj.getClass())
			return false;
		InstancePropertyPK other = (InstancePropertyPK) obj;
		return Objects.equals(instanceId, other.instanceId) && Objects.equals(propertyKey, other.propertyKey);
	}

	@Override
	public int compareTo(InstancePropertyPK o) {
		return ORDER.compare(this, o);
	}
}
