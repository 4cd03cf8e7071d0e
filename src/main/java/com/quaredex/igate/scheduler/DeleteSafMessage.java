/*
 * Deletes this instance's stored SAF messages created before a cutoff of now minus a configured
 * number of days (default 100). Each pass selects up to batchSize primary keys and wraps them in
 * bare SafMessage objects. It deletes them through one transaction-template call and repeats until
 * a query returns nothing.
 */
package com.quaredex.igate.scheduler;

import com.quaredex.igate.repository.log.SafMessage;
import com.quaredex.igate.repository.log.SafMessagePK;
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
public class DeleteSafMessage extends AbstractDeleteTask {

	@Value("#{systemProperties['igate.queue.saf.delete.cron']?:'0 0 2 * * ?'}")
	private String safDeleteCron;

	@Value("#{systemProperties['igate.queue.saf.save.duration']?:'100'}")
	private int safSaveDuration;

	@Override
	public boolean execute(ScheduleContext scheduleConText) throws TaskException {
		// The cutoff is the formatted timestamp truncated to 10 characters. It is compared as a
		// String against pk.createDateTime.
		String date = PatternUtils.dateFormatConverter.format(ZonedDateTime.now().minusDays(safSaveDuration).toEpochSecond() * 1000L).substring(0, 10);
		for (;;) {
			DetachedCriteria detachedCriteria = DetachedCriteria.forClass(SafMessage.class);
			detachedCriteria.setProjection(Projections.id());
			// Projecting only the id keeps the query light. The transformer rebuilds an entity
			// holding just that key for deleteAll.
			detachedCriteria.setResultTransformer(new BasicTransformerAdapter() {
				private static final long serialVersionUID = -6403916238675047209L;

				@Override
				public Object transformTuple(Object[] tuple, String[] aliases) {
					SafMessage safMessage = new SafMessage();
					safMessage.setPk((SafMessagePK) tuple[0]);
					return safMessage;
				}
			});
			detachedCriteria.add(Restrictions.lt("pk.createDateTime", date));
			// Here the instance id is part of the composite key, unlike the batch log, where it is
			// a plain property.
			detachedCriteria.add(Restrictions.eq("pk.instanceId", iGateInstance.getInstanceId()));
			@SuppressWarnings("unchecked")
			List<SafMessage>  list = (List<SafMessage>) logBatchHibernateTemplate.findByCriteria(detachedCriteria, -1, batchSize);
			// Deleted rows drop out of the next query, so an empty result means nothing older than
			// the cutoff remains.
			if (list.isEmpty()) {
				break;
			}
			// Batches commit through separate template calls, so a failure partway leaves the
			// earlier batches deleted.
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
		return safDeleteCron;
	}
}
