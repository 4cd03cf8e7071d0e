/*
 * Composite key embedded in the adapter-queue-deploy entity, marking one adapter's queue
 * deployment on one instance. Equality, hashing and ordering all use adapter id and then instance
 * id, so sorted keys keep each adapter's instances together.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_ADAPTER_QUEUE_DEPLOY: ADAPTER_ID, INSTANCE_ID. Ordered by the same columns in turn.
 */
@Embeddable
public class AdapterQueueDeployPK implements Serializable, Comparable<AdapterQueueDeployPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Adapter ids are compared first and instance ids only on a tie, so ("A1","I2") precedes
	 * ("A2","I1"); null ids throw NullPointerException.
	 */
	private static final Comparator<AdapterQueueDeployPK> ORDER = Comparator.comparing(AdapterQueueDeployPK::getAdapterId).thenComparing(AdapterQueueDeployPK::getInstanceId);

	@Column(name = "ADAPTER_ID")
	private String adapterId;
	@Column(name = "INSTANCE_ID")
	private String instanceId;

	public AdapterQueueDeployPK() {
	}

	public AdapterQueueDeployPK(String adapterId, String instanceId) {
		this.adapterId = adapterId;
		this.instanceId = instanceId;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(adapterId, instanceId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The getClass check means subclass instances never match; compareTo agrees with this
		// equality for non-null ids.
		if (obj == null || getClass() != obj.getClass())
			return false;
		AdapterQueueDeployPK other = (AdapterQueueDeployPK) obj;
		return Objects.equals(adapterId, other.adapterId) && Objects.equals(instanceId, other.instanceId);
	}

	@Override
	public int compareTo(AdapterQueueDeployPK o) {
		return ORDER.compare(this, o);
	}
}
