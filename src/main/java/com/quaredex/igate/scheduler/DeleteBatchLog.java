/*
 * Deletes this instance's batch log rows whose log time is before a cutoff of now minus a
 * configured number of days (default 200). Each loop pass fetches up to batchSize primary keys and
 * wraps each in a bare BatchLog. It deletes them through its own call to the transaction template
 * and repeats until a query returns no rows.
 */
package com.quaredex.igate.scheduler;

import com.quaredex.igate.repository.log.BatchLog;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.igate.util.PatternUtils;

import java.time.ZonedDateTime;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.BasicTransformerAdapter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

@Component
public class DeleteBatchLog extends AbstractDeleteTask {

	@Value("#{systemProperties['igate.batchLog.delete.cron']?:'0 30 3 * * ?'}")
	private String logDeleteCron;

	@Value("#{systemProperties['igate.batchLog.save.duration']?:'200'}")
	private int logSaveDuration;

	@Override
	public boolean execute(ScheduleContext scheduleConText) throws TaskException {
		// The cutoff is formatted and cut to its first 10 characters. The result is a String, so
		// the lt restriction below compares it against pk.logDateTime.
		String date = PatternUtils.dateFormatConverter
				.format(ZonedDateTime.now().minusDays(logSaveDuration).toEpochSecond() * 1000L).substring(0, 10);
		for (;;) {
			DetachedCriteria detachedCriteria = DetachedCriteria.forClass(BatchLog.class);
			detachedCriteria.setProjection(Projections.id());
			// Only the id is projected, so deleteAll receives entities that carry just their key.
			detachedCriteria.setResultTransformer(new BasicTransformerAdapter() {
				private static final long serialVersionUID = -8702331500066584611L;

				@Override
				public Object transformTuple(Object[] tuple, String[] aliases) {
					BatchLog fileLog = new BatchLog();
					fileLog.setPk((LogPK) tuple[0]);
					return fileLog;
				}
			});
			detachedCriteria.add(Restrictions.lt("pk.logDateTime", date));
			detachedCriteria.add(Restrictions.eq("instanceId", iGateInstance.getInstanceId()));
			// First result -1 applies no offset, and batchSize caps the rows per pass.
			List<BatchLog> list = (List<BatchLog>) logBatchHibernateTemplate.findByCriteria(detachedCriteria, -1,
					batchSize);
			// Deleted rows no longer match, so each pass sees only the rows still remaining, and
			// an empty page ends the loop.
			if (list.isEmpty()) {
				break;
			}
			// Each batch runs in a separate transaction-template call, so a failure in a later
			// batch does not undo earlier deletes.
			logBatchTransactionTemplate.execute(new TransactionCallback<Object>() {
				@Override
				public Object doInTransaction(TransactionStatus status) {
					logBatchHibernateTemplate.deleteAll(list);
					return null;
				}
			});
		}
		return true;
	}

	@Override
	public String getDeleteCron() {
		return logDeleteCron;
	}
}
