/*
 * Base for scheduled purge jobs. At startup, if the subclass returns a non-blank cron expression,
 * it picks a batch size and registers the task with the scheduler on the shared executor pool.
 * Subclasses implement execute and use the inherited batchSize, log-batch Hibernate template and
 * transaction template.
 */
package com.quaredex.igate.scheduler;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.imanager.dao.ExtendedHibernateTemplate;
import com.quaredex.imanager.message.MessageLog;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.support.TransactionTemplate;

public abstract class AbstractDeleteTask implements Task {

	protected final Log logger = LogFactory.getLog(getClass());

	@Autowired
	@Qualifier("logBatchTemplate")
	protected ExtendedHibernateTemplate logBatchHibernateTemplate;

	@Autowired
	@Qualifier("logBatchTransactionTemplate")
	protected TransactionTemplate logBatchTransactionTemplate;

	@Autowired
	protected IGateInstance iGateInstance;

	@Autowired
	protected Scheduler scheduler;

	protected int batchSize;

	public abstract String getDeleteCron();

	@PostConstruct
	public void initialize() throws IGateException {
		// A blank cron leaves the task unscheduled and batchSize at 0.
		if (StringUtils.isBlank(getDeleteCron())) {
			return;
		}
		int batch = logBatchHibernateTemplate.getSessionFactory().getSessionFactoryOptions().getJdbcBatchSize();
		// A JDBC batch size of zero or less falls back to the system property
		// igate.datasource.log.batchSize, or 4000 if that is unset. For example, a batch size of
		// 50 gives 50, and 0 gives 4000 when the property is absent.
		batchSize = 0 >= batch ? Integer.getInteger("igate.datasource.log.batchSize", 4000) : batch;
		scheduler.schedule("DeleteTask", getClass().getName(), false, getDeleteCron(), null, false, false, this,
				ThreadPoolManager.executorService);
		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGCM0030", "[IGCM0030] Initialized");
		}
	}
}
