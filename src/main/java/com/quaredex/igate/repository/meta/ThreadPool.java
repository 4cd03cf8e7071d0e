/*
 * Maps one row of IGT_THREAD_POOL to a JPA entity keyed by threadPoolId, holding a pool's thread
 * minimum, maximum, idle value, threshold, rejection policy and warning settings. It has no
 * behavior beyond getters and setters; the POLICY_* constants give the char codes meant for
 * rejectPolicy, and several char fields start with defaults so a new instance already carries
 * values for those columns.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name="IGT_THREAD_POOL")
@Proxy(lazy=false)
public class ThreadPool implements Serializable {
	
	private static final long serialVersionUID = 5670101954294110019L;
	
	/**
	 * One-letter codes for REJECT_POLICY; setRejectPolicy accepts any char, so only callers keep
	 * the column within these four values.
	 */
	public static final char POLICY_ABORT = 'A';
	public static final char POLICY_CALLER_RUNS = 'C';
	public static final char POLICY_DISCARD = 'D';
	public static final char POLICY_DISCARD_OLDEST = 'O';
	
	/**
	 * threadPoolId is the primary key, so it must be set before the entity is persisted, and no
	 * two rows can share it.
	 */
	@Id
	@Column(name="THREAD_POOL_ID")
	@FieldRestriction(unformalize='B', nullable=false, where='k')
	private String threadPoolId;
	@Column(name="SYSTEM_YN")
	private char systemYn = 'N';
	@Column(name="THREAD_MIN")
	private int threadMin;
	@Column(name="THREAD_MAX")
	private int threadMax;
	@Column(name="THREAD_IDLE")
	private long threadIdle;
	/**
	 * Defaults to 'A', the same code as POLICY_ABORT, so an instance whose policy is never set is
	 * saved with that policy.
	 */
	@Column(name="REJECT_POLICY")
	@FieldRestriction(unformalize='B', nullable=false)
	private char rejectPolicy = 'A';
	@Column(name="REJECT_WARN_YN")
	@FieldRestriction(unformalize='B', nullable=false)
	private char rejectWarnYn = 'Y';
	@Column(name="THREAD_THRESHOLD")
	private int threadThreshold;
	@Column(name="THREAD_POOL_DESC")
	@FieldRestriction(unformalize='B', where='I')
	private String threadPoolDesc;
	
	public String getThreadPoolId() { return threadPoolId; }

	public void setThreadPoolId(String threadPoolId) { this.threadPoolId = threadPoolId; }

	public char getSystemYn() { return systemYn; }

	public void setSystemYn(char systemYn) { this.systemYn = systemYn; }

	public int getThreadMin() { return threadMin; }

	public void setThreadMin(int threadMin) { this.threadMin = threadMin; }

	public int getThreadMax() { return threadMax; }

	public void setThreadMax(int threadMax) { this.threadMax = threadMax; }

	public long getThreadIdle() { return threadIdle; }

	public void setThreadIdle(long threadIdle) { this.threadIdle = threadIdle; }

	public char getRejectPolicy() { return rejectPolicy; }

	public void setRejectPolicy(char rejectPolicy) { this.rejectPolicy = rejectPolicy; }

	public char getRejectWarnYn() { return rejectWarnYn; }

	public void setRejectWarnYn(char rejectWarnYn) { this.rejectWarnYn = rejectWarnYn; }

	public int getThreadThreshold() { return threadThreshold; }

	public void setThreadThreshold(int threadThreshold) { this.threadThreshold = threadThreshold; }

	public String getThreadPoolDesc() { return threadPoolDesc; }

	public void setThreadPoolDesc(String threadPoolDesc) { this.threadPoolDesc = threadPoolDesc; }

}
