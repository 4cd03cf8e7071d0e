/*
 * Composite key embedded in the job-result entity, one row per scheduled time, instance and job.
 * All three values are Strings and together decide equality and hashing, so the scheduled time is
 * compared as text, not as a time.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_JOB_RESULT: SCHEDULED_DATE_TIME, INSTANCE_ID, JOB_ID.
 */
@Embeddable
public class JobResultPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "SCHEDULED_DATE_TIME")
	private String scheduledDateTime;
	@Column(name = "INSTANCE_ID")
	private String instanceId;
	@Column(name = "JOB_ID")
	private String jobId;

	/**
	 * Required by JPA to build the key on load; all fields stay null until set.
	 */
	public JobResultPK() {
	}

	public JobResultPK(String scheduledDateTime, String instanceId, String jobId) {
		this.scheduledDateTime = scheduledDateTime;
		this.instanceId = instanceId;
		this.jobId = jobId;
	}

	public String getScheduledDateTime() {
		return scheduledDateTime;
	}

	public void setScheduledDateTime(String scheduledDateTime) {
		this.scheduledDateTime = scheduledDateTime;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(scheduledDateTime, instanceId, jobId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so a subclass key is never equal; Objects.equals below
		// also treats two null fields as equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		JobResultPK other = (JobResultPK) obj;
		return Objects.equals(scheduledDateTime, other.scheduledDateTime) && Objects.equals(instanceId, other.instanceId) && Objects.equals(jobId, other.jobId);
	}
}
