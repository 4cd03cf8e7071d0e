/*
 * Queries BatchLog rows for the generic LogRepository and adds a log-time range on top of the base
 * filters. The entity's from and to times become inclusive bounds on pk.logDateTime, and each is
 * formatted by PatternUtils.dateFormatConverter before the comparison.
 */
package com.quaredex.igate.imanager.filelog;

import com.quaredex.igate.repository.log.BatchLog;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.repository.LogRepository;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class FileLogRepository extends LogRepository<LogPK, BatchLog> {
	protected FileLogRepository() {
		super(BatchLog.class);
	}
	
	@Override
	protected void setWhereCriteria(DetachedCriteria criteria, BatchLog entity) {
		super.setWhereCriteria(criteria, entity);
		// A null from time leaves the range open at the lower end.
		if (null != entity.getFromLogDateTime()) {
			criteria.add(Restrictions.ge("pk.logDateTime", PatternUtils.dateFormatConverter.format(entity.getFromLogDateTime())));
		}
		// A null to time leaves the range open at the upper end.
		if (null != entity.getToLogDateTime()) {
			// Extend the upper bound to the end of the given minute or second
			long timeInMills = entity.getToLogDateTime().getTime();
			// The remainder of the epoch milliseconds decides how far the bound is widened. A
			// whole-minute value such as 12:30:00.000 becomes 12:30:59.999.
			long sec1 = timeInMills % 60000L;
			if (0L == sec1) {
				timeInMills += 59999L;
			} else {
				// A whole-second value such as 12:30:15.000 becomes 12:30:15.999. A value with
				// milliseconds, such as 12:30:15.250, stays as given.
				long sec2 = sec1 % 1000L;
				if (0L == sec2) {
					timeInMills += 999L;
				}
			}
			criteria.add(Restrictions.le("pk.logDateTime", PatternUtils.dateFormatConverter.format(timeInMills)));
		}
	}
}
