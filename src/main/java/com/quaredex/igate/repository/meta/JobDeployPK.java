/*
 * Composite identifier that pairs a job id with an instance id, so that JPA maps both columns as
 * one embedded key and collections can hash, compare and sort keys by value.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_JOB_DEPLOY: JOB_ID, INSTANCE_ID. Ordered by the same columns in turn.
 */
@Embeddable
public class JobDeployPK implements Serializable, Comparable<JobDeployPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Groups keys by jobId first, then orders the instances within a job by instanceId. Comparing
	 * a key whose field is null throws NullPointerException.
	 */
	private static final Comparator<JobDeployPK> ORDER = Comparator.comparing(JobDeployPK::getJobId).thenComparing(JobDeployPK::getInstanceId);

	@Column(name = "JOB_ID")
	private String jobId;
	@Column(name = "INSTANCE_ID")
	private String instanceId;

	/**
	 * JPA needs a no-argument constructor to create the embeddable.
	 */
	public JobDeployPK() {
	}

	public JobDeployPK(String jobId, String instanceId) {
		this.jobId = jobId;
		this.instanceId = instanceId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(jobId, instanceId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances never compare equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		JobDeployPK other = (JobDeployPK) obj;
		return Objects.equals(jobId, other.jobId) && Objects.equals(instanceId, other.instanceId);
	}

	@Override
	public int compareTo(JobDeployPK o) {
		return ORDER.compare(this, o);
	}
}
