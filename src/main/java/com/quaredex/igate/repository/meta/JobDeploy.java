/*
 * One deployment row of a job in IGT_JOB_DEPLOY, held by Job in a map keyed by the same pk.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * 작업 배포 모델
 */
@Entity
@Table(name = "IGT_JOB_DEPLOY")
@Proxy(lazy = false)
@NamedQuery(name = JobDeploy.DELETE_INSTANCE, query = "DELETE FROM JobDeploy WHERE pk.instanceId=:instanceId")
public class JobDeploy implements Serializable, Comparable<JobDeploy> {
	private static final long serialVersionUID = 4411252905485526401L;

	/**
	 * Name of the bulk JPQL delete that removes every deploy row with the given instanceId. A bulk
	 * delete runs straight in the database and does not update Job.jobDeploy maps already loaded
	 * in memory.
	 */
	public static final String DELETE_INSTANCE = "jobDeploy.delete.instance";

	@EmbeddedId
	private JobDeployPK pk;

	/**
	 * Read-only reference to the owning job: JOB_ID is neither inserted nor updated through this
	 * field.
	 */
	@ManyToOne
	@JoinColumn(name = "JOB_ID", nullable = false, insertable = false, updatable = false)
	private Job job;

	public JobDeployPK getPk() {
		return pk;
	}

	public void setPk(JobDeployPK pk) {
		this.pk = pk;
	}

	public Job getJob() {
		return job;
	}

	public void setJob(Job jobSchedule) {
		this.job = jobSchedule;
	}

	/**
	 * Ordering is whatever JobDeployPK.compareTo defines; a null pk on this side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(JobDeploy o) {
		return pk.compareTo(o.pk);
	}
}
