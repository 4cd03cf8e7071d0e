/*
 * Persistent definition of a job in IGT_JOB: the operation it runs, its scheduling fields (type,
 * cron expression, calendar id), its logging flags, its ordered parameters and its deployment
 * records. Both child collections are owned by the children's job field. Every operation on a job
 * cascades to them, children removed from them are deleted, and each is loaded eagerly with its
 * own select. The Proxy annotation turns off Hibernate's lazy proxy, so loading a job returns a
 * real instance with both collections filled. The transient deploy list and options are never
 * stored and hold only what callers set.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

/**
 * 작업 모델
 */
@Entity
@Table(name = "IGT_JOB")
@Proxy(lazy = false)
public class Job implements Serializable {
	private static final long serialVersionUID = -90360724649555054L;

	/**
	 * Values meant for jobType; the field itself starts as a blank, which matches none of the
	 * three, so a new job has no type until one is set.
	 */
	public static final char TYPE_RESERVE = 'R';
	public static final char TYPE_SCHDULE = 'S';
	public static final char TYPE_MANUAL = 'M';

	@Id
	@Column(name = "JOB_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String jobId;

	@Column(name = "JOB_NAME")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String jobName;

	/**
	 * Defaults to 'N' on a new instance, as logResultYn does.
	 */
	@Column(name = "CONCURRENT_EXECUTE_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char concurrentExecuteYn = 'N';

	@Column(name = "OPERATION_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
	private String operationId;

	@Column(name = "JOB_TYPE")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private char jobType = ' ';

	@Column(name = "CRON_EXPRESSION")
	@FieldRestriction(unformalize = 'B')
	private String cronExpression;

	@Column(name = "CALENDAR_ID")
	@FieldRestriction(unformalize = 'B')
	private String calendarId;

	@Column(name = "JOB_LOG_LEVEL")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String jobLogLevel;

	@Column(name = "LOG_RESULT_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char logResultYn = 'N';

	@Column(name = "JOB_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String jobDesc;

	/**
	 * Ordered by the parameter key, so the list follows parameterOrder within this job. A new
	 * parameter's pk.jobId must carry this job's id, because JobParameter writes JOB_ID only
	 * through its key and not through its job reference.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "job", orphanRemoval = true)
	@OrderBy("pk.jobId, pk.parameterOrder")
	@Fetch(FetchMode.SELECT)
	@FieldRestriction(childClass = JobParameter.class)
	private List<JobParameter> jobParameter;

	/**
	 * Keyed by each deploy's own pk through MapKey, so an entry's map key and its pk must stay
	 * equal; removing an entry deletes that deploy row.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "job", orphanRemoval = true)
	@MapKey(name = "pk")
	@Fetch(FetchMode.SELECT)
	private Map<JobDeployPK, JobDeploy> jobDeploy;

	/**
	 * Not persisted and not kept in step with jobDeploy; it holds only what setJobDeploies was
	 * given.
	 */
	@Transient
	private List<JobDeploy> jobDeploies;

	/**
	 * Not persisted; stays null until a caller sets it.
	 */
	@Transient
	private Properties options;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public char getConcurrentExecuteYn() {
		return concurrentExecuteYn;
	}

	public void setConcurrentExecuteYn(char concurrentExecuteYn) {
		this.concurrentExecuteYn = concurrentExecuteYn;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public char getJobType() {
		return jobType;
	}

	public void setJobType(char jobType) {
		this.jobType = jobType;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public String getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	public String getJobLogLevel() {
		return jobLogLevel;
	}

	public void setJobLogLevel(String jobLogLevel) {
		this.jobLogLevel = jobLogLevel;
	}

	public char getLogResultYn() {
		return logResultYn;
	}

	public void setLogResultYn(char logResultYn) {
		this.logResultYn = logResultYn;
	}

	public String getJobDesc() {
		return jobDesc;
	}

	public void setJobDesc(String jobDesc) {
		this.jobDesc = jobDesc;
	}

	public List<JobParameter> getJobParameter() {
		return jobParameter;
	}

	public void setJobParameter(List<JobParameter> jobParameter) {
		this.jobParameter = jobParameter;
	}

	public Map<JobDeployPK, JobDeploy> getJobDeploy() {
		return jobDeploy;
	}

	public void setJobDeploy(Map<JobDeployPK, JobDeploy> jobDeploy) {
		this.jobDeploy = jobDeploy;
	}

	public List<JobDeploy> getJobDeploies() {
		return jobDeploies;
	}

	public void setJobDeploies(List<JobDeploy> jobDeploies) {
		this.jobDeploies = jobDeploies;
	}

	public Properties getOptions() {
		return options;
	}

	public void setOptions(Properties options) {
		this.options = options;
	}
}
