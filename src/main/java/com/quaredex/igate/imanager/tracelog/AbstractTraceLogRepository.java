/*
 * Generic repository for trace log entities. It adds the partition id to keys and single lookups,
 * and it adds a time window to searches.
 */
package com.quaredex.igate.imanager.tracelog;

import com.quaredex.igate.repository.log.AbstractTraceLog;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.dao.HibernateCriteriaCreator;
import com.quaredex.imanager.repository.LogRepository;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

@SuppressWarnings("serial")
public class AbstractTraceLogRepository<T extends AbstractTraceLog> extends LogRepository<LogPK, T> {
	protected AbstractTraceLogRepository(Class<T> entityClass) {
		super(entityClass);
	}

	/**
	 * When no transaction id is given, the optional from and to times bound pk.logDateTime as
	 * formatted strings; a search by transaction id ignores the window. The upper bound is 999 ms
	 * after the to-time, so a to-time on a whole second also matches entries logged later in that
	 * second.
	 */
	protected void setWhereCriteria(DetachedCriteria criteria, T traceLog) {
		super.setWhereCriteria(criteria, traceLog);

		if (StringUtils.isBlank(traceLog.getTransactionId())) {
			if (null != traceLog.getFromLogDateTime())
				criteria.add(Restrictions.ge("pk.logDateTime",
						PatternUtils.dateFormatConverter.format(traceLog.getFromLogDateTime())));
			if (null != traceLog.getToLogDateTime())
				criteria.add(Restrictions.le("pk.logDateTime",
						PatternUtils.dateFormatConverter.format(traceLog.getToLogDateTime().getTime() + 999L)));
		}
	}

	@Override
	public LogPK getKey(T traceLog)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		LogPK key = super.getKey(traceLog);
		key.setPartitionId(traceLog.getPartitionId());
		return key;
	}

	@Override
	public T get(final LogPK id) {
		// Matches on the identifier property and, only when the key has a non-empty partition id,
		// on partitionId as well. It returns the first match, or null when there is none.
		List<T> list = dao.findByCriteria(new HibernateCriteriaCreator() {
			@Override
			public DetachedCriteria createDetachedCriteria(DetachedCriteria criteria) {
				criteria.add(Restrictions.eq(identifierProperty, id));
				if (!StringUtils.isEmpty(id.getPartitionId()))
					criteria.add(Restrictions.eq("partitionId", id.getPartitionId()));
				return criteria;
			}
		});
		return list.isEmpty() ? null : list.get(0);
	}
}
