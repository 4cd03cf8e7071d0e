/*
 * Keeps Job metadata cached through the MetaManager base and mirrors it into the scheduler: a
 * cached job that has a deploy entry for this instance is scheduled in the "job" group, any other
 * cached job is unscheduled, and unloading a job also unschedules it. initialize hands this
 * manager to the scheduler before the base initialization runs, and the scheduler then calls back
 * into execute(ScheduleContext) as the Task. That callback looks up the job and runs its operation
 * with the job id, the scheduled fire time in epoch milliseconds and the job's parameter values.
 * When result logging is on, it then saves a JobResult row for the success or failure in a
 * separate log transaction. The isLoading flag makes scheduling errors during a bulk load get
 * logged instead of thrown.
 */
package com.quaredex.igate.job;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.MetaManager;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.log.ExceptionLogPK;
import com.quaredex.igate.repository.log.JobResult;
import com.quaredex.igate.repository.log.JobResultPK;
import com.quaredex.igate.repository.meta.Job;
import com.quaredex.igate.repository.meta.JobDeployPK;
import com.quaredex.igate.repository.meta.JobParameter;
import com.quaredex.igate.rule.operation.OperationManager;
import com.quaredex.igate.scheduler.ScheduleContext;
import com.quaredex.igate.scheduler.Scheduler;
import com.quaredex.igate.scheduler.Task;
import com.quaredex.igate.scheduler.TaskException;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.igate.util.logging.LogManager;

import java.sql.Timestamp;
import java.time.ZoneId;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Job 관리자
 * 
 */
public class JobManager extends MetaManager<String, Job> implements JobManagerMBean, Task {

	/**
	 * Log-database template and transaction template, used here only to save JobResult rows inside
	 * a log transaction.
	 */
	@Autowired
	@Qualifier("logTemplate")
	protected HibernateTemplate logHibernateTemplate;

	@Autowired
	@Qualifier("logTransactionTemplate")
	protected TransactionTemplate logTransactionTemplate;

	@Autowired
	protected IGateInstance iGateInstance;

	@Autowired
	protected Scheduler scheduler;

	@Autowired
	protected OperationManager operationManager;

	/**
	 * True only while doLoadAll runs; putToCache reads it to decide whether a scheduling failure
	 * is thrown or only logged, and the finally block clears it even when the load fails.
	 */
	private boolean isLoading;

	/**
	 * @throws Exception
	 */
	public JobManager() throws Exception {
		super(Job.class);
	}

	/*
	 * @see com.quaredex.igate.context.MetaManager#initialize()
	 */
	@Override
	@PostConstruct
	public void initialize() throws Exception {
		// The scheduler is given this manager before the base initialization runs, so it is in
		// place for any scheduling that follows.
		scheduler.setJobManager(this);
		super.initialize();
	}

	/*
	 * @see com.quaredex.igate.context.MetaManager#unload(java.io.Serializable)
	 */
	@Override
	public void unload(final String key) throws IGateException {
		// Removes the job's schedule before the job leaves the cache.
		scheduler.unschedule("job", key);
		super.unload(key);
	}

	/*
	 * @see com.quaredex.igate.context.MetaManager#doLoadAll()
	 */
	@Override
	protected void doLoadAll() throws Exception {
		try {
			isLoading = true;
			super.doLoadAll();
		} finally {
			isLoading = false;
		}
	}

	/*
	 * @see com.quaredex.igate.context.MetaManager#putToCache(java.io.Serializable, java.lang.Object)
	 */
	@Override
	protected void putToCache(final String key, final Job value) throws IGateException {
		super.putToCache(key, value);
		// The deploy key pairs the job id with this instance's id; e.g. job J deployed only to
		// instance A is scheduled on A and unscheduled on every other instance.
		if (value.getJobDeploy().containsKey(new JobDeployPK(key, iGateInstance.getInstanceId()))) {
			// Job type 'R' sets the first flag, type 'M' passes a null cron expression instead of
			// the job's own, and concurrent execution is allowed only when the flag is 'Y'.
			try {
				// schedule to Scheduler
				scheduler.schedule("job", key, ('R' == value.getJobType()), (('M' == value.getJobType()) ? null : value.getCronExpression()),
						value.getCalendarId(), ('Y' == value.getConcurrentExecuteYn()), false, this, null);
			} catch (RuntimeException e) {
				// Outside a bulk load the error reaches the caller; during doLoadAll it is only
				// logged and putToCache returns normally.
				if (!isLoading) {
					throw e;
				}
				if (logger.isErrorEnabled()) {
					logger.error(e.getMessage(), e);
				}
			}
		} else {
			// A job not deployed to this instance keeps no schedule here, even if it had one
			// before a reload.
			scheduler.unschedule("job", key);
		}
	}

	/**
	 * Runs a job on demand through the scheduler with no context argument; the expiry check is
	 * skipped in local debug mode, while interrupt always makes it.
	 */
	public void execute(final String jobId) throws IGateException {
		// The thread context class loader is set to the one that loaded Job before the scheduler
		// is called.
		Thread.currentThread().setContextClassLoader(this.entityClass.getClassLoader());
		if (!IGateInstance.isLocalDebug()) {
			iGateInstance.verifyExpired();
		}
		scheduler.execute("job", jobId, null);
	}

	public void interrupt(final String jobId) throws IGateException {
		Thread.currentThread().setContextClassLoader(this.entityClass.getClassLoader());
		iGateInstance.verifyExpired();
		scheduler.interrupt("job", jobId);
	}

	/*
	 * @see com.quaredex.igate.scheduler.Task#execute(com.quaredex.igate.scheduler.ScheduleContext)
	 */
	@Override
	public boolean execute(final ScheduleContext scheduleConText) throws TaskException {
		// Declared outside the try so the catch and finally can tell whether the lookup succeeded;
		// null means no result row is written and job logging is not stopped.
		Job job = null;
		// Fire time as epoch milliseconds in the system zone, built from whole seconds times 1000,
		// so any sub-second part is dropped; e.g. 10:00:00.750 ends in 000.
		long scheduledFireTime = scheduleConText.scheduledFireTime.atZone(ZoneId.systemDefault()).toEpochSecond() * 1000;
		try {
			// get Job
			job = this.get(scheduleConText.scheduleName);
			// Job logging starts once the job is found; the finally block stops it whenever job is
			// non-null.
			LogManager.startJobLogging(job.getJobId(), LogManager.toLevel(job.getJobLogLevel().trim()));
			// execute Job
			Object[] args = new Object[1 + 1 + job.getJobParameter().size()];
			args[0] = job.getJobId();
			args[1] = scheduledFireTime;
			int index = 2;
			for (JobParameter jobParameter : job.getJobParameter()) {
				args[index++] = jobParameter.getParameterValue();
			}
			operationManager.getOperation(job.getOperationId()).execute(args);
			// The success row is keyed by formatted fire time, instance id and job id; a failure
			// while saving it is only logged, so the task still returns true.
			if ('Y' == job.getLogResultYn()) {
				try {
					JobResult jobResult = new JobResult();
					jobResult.setPk(new JobResultPK(PatternUtils.dateFormatConverter.format(scheduledFireTime), iGateInstance.getInstanceId(), job.getJobId()));
					jobResult.setSuccessYn('Y');
					jobResult.setExecuteTimestamp(new Timestamp(System.currentTimeMillis()));
					// save JobResult
					logTransactionTemplate.execute(new TransactionCallback<Object>() {
						/*
						 * @see org.springframework.transaction.support.TransactionCallback#doInTransaction(org.springframework.transaction. TransactionStatus)
						 */
						@Override
						public Object doInTransaction(TransactionStatus status) {
							logHibernateTemplate.save(jobResult);
							return null;
						}
					});
				} catch (Throwable th) {
					if (logger.isErrorEnabled()) {
						logger.error(th.getMessage(), th);
					}
				}
			}
		} catch (Throwable e) {
			// On failure, if the job was found with result logging on, an exception log and a
			// failed JobResult are written; a TaskException is then always thrown with the cause
			// and the exception log key, which stays null when no log was written.
			Throwable th = e;
			if (logger.isErrorEnabled()) {
				logger.error(th.getMessage(), th);
			}
			ExceptionLogPK exceptionLogPK = null;
			if (null != job && 'Y' == job.getLogResultYn()) {
				try {
					// write ExceptionLog
					exceptionLogPK = ExceptionManager.handleException(th);
					// Unwrapped only after handleException, so the exception log receives the
					// original throwable while the result row and TaskException get the unwrapped
					// one.
					th = ExceptionManager.unwrapException(th);
					JobResult jobResult = new JobResult();
					jobResult.setPk(new JobResultPK(PatternUtils.dateFormatConverter.format(scheduledFireTime), iGateInstance.getInstanceId(), job.getJobId()));
					jobResult.setSuccessYn('N');
					jobResult.setExecuteTimestamp(new Timestamp(System.currentTimeMillis()));
					// IGateException messages are stored as they are; other throwables use
					// toString, which adds the class name.
					jobResult.setExceptionMessage((th instanceof IGateException) ? th.getMessage() : th.toString());
					jobResult.setExceptionDateTime(exceptionLogPK.getExceptionDateTime());
					jobResult.setExceptionId(exceptionLogPK.getExceptionId());
					// save JobResult
					logTransactionTemplate.execute(new TransactionCallback<Object>() {
						/*
						 * @see org.springframework.transaction.support.TransactionCallback#doInTransaction(org.springframework.transaction. TransactionStatus)
						 */
						@Override
						public Object doInTransaction(TransactionStatus status) {
							logHibernateTemplate.save(jobResult);
							return null;
						}
					});
				} catch (Throwable th2) {
					// A failure while writing the logs is only logged; the original error is still
					// rethrown below.
					if (logger.isErrorEnabled()) {
						logger.error(th2.getMessage(), th2);
					}
				}
			}
			throw new TaskException(th, exceptionLogPK);
		} finally {
			// Matches the start inside the try: logging is stopped only if the lookup returned a
			// job.
			if (null != job) {
				LogManager.stopJobLogging();
			}
		}
		// Reached only when the operation ran without throwing.
		return true;
	}

}
