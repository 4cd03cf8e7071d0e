/*
 * One ordered parameter value of a job, stored in IGT_JOB_PARAMETER under a key of job id and
 * parameter order.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * 배치 작업 파라미터 모델
 */
@Entity
@Table(name = "IGT_JOB_PARAMETER")
@Proxy(lazy = false)
public class JobParameter implements Serializable, Comparable<JobParameter> {
	private static final long serialVersionUID = 613827550127394785L;

	@EmbeddedId
	private JobParameterPK pk;

	@Column(name = "PARAMETER_VALUE")
	@FieldRestriction(unformalize = 'E')
	private String parameterValue;

	@Column(name = "PARAMETER_DESC")
	@FieldRestriction(unformalize = 'B')
	private String parameterDesc;

	/**
	 * JOB_ID is also mapped by pk.jobId, and that is the copy written on insert, since this
	 * reference is read-only. pk.jobId and job must point at the same job, or the loaded
	 * association and the stored key disagree.
	 */
	@ManyToOne
	@JoinColumn(name = "JOB_ID", nullable = false, insertable = false, updatable = false)
	private Job job;

	public JobParameter() {
	}

	public JobParameterPK getPk() {
		return pk;
	}

	public void setPk(JobParameterPK pk) {
		this.pk = pk;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}

	public Job getJob() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}

	public String getParameterDesc() {
		return parameterDesc;
	}

	public void setParameterDesc(String parameterDesc) {
		this.parameterDesc = parameterDesc;
	}

	/**
	 * Sorts by job id, then by parameterOrder, the same order as the OrderBy on Job.jobParameter;
	 * a null pk on this side throws NullPointerException.
	 */
	@Override
	public int compareTo(JobParameter o) {
		return pk.compareTo(o.pk);
	}
}
