/*
 * Composite key of a job parameter, made of the job id and the parameter's position, with value
 * equality, hashing and ordering over both fields.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * 작업 파라미터 기본키 객체
 */
@Embeddable
public class JobParameterPK implements Serializable, Comparable<JobParameterPK> {
	private static final long serialVersionUID = 5365452354033990972L;

	@Column(name = "JOB_ID")
	private String jobId;

	@Column(name = "PARAMETER_ORDER")
	private int parameterOrder;

	public JobParameterPK() {
	}

	public JobParameterPK(String jobId, int parameterOrder) {
		this.jobId = jobId;
		this.parameterOrder = parameterOrder;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public int getParameterOrder() {
		return parameterOrder;
	}

	public void setParameterOrder(int parameterOrder) {
		this.parameterOrder = parameterOrder;
	}

	/**
	 * Combines both fields with the usual multiply-by-31 pattern, which agrees with equals; for a
	 * null jobId and order 3 the result is 31 * (31 * 1 + 0) + 3 = 964.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((jobId == null) ? 0 : jobId.hashCode());
		result = prime * result + parameterOrder;
		return result;
	}

	/**
	 * Requires exactly the same class, so a subclass instance never equals this one; two null
	 * jobIds count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JobParameterPK other = (JobParameterPK) obj;
		if (jobId == null) {
			if (other.jobId != null)
				return false;
		} else if (!jobId.equals(other.jobId))
			return false;
		if (parameterOrder != other.parameterOrder)
			return false;
		return true;
	}

	/**
	 * Orders by jobId in String order, then by the difference of the orders: ("J1", 2) against
	 * ("J1", 5) gives 2 - 5 = -3. Unlike equals, a null jobId on either side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(JobParameterPK o) {
		int ret = jobId.compareTo(o.jobId);
		return (0 == ret) ? parameterOrder - o.parameterOrder : ret;
	}

	@Override
	public String toString() {
		return "JobParameterPK [jobId=" + jobId + ", parameterOrder=" + parameterOrder + "]";
	}
}
