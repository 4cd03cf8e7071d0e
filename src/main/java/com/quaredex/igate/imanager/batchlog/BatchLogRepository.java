/*
 * Repository for BatchLog rows that adds a date-time window on pk.logDateTime to the inherited
 * search criteria. Both bounds are inclusive and are compared in the text form that
 * PatternUtils.dateFormatConverter produces.
 */
package com.quaredex.igate.imanager.batchlog;

import com.quaredex.igate.repository.log.BatchLog;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.repository.LogRepository;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class BatchLogRepository extends LogRepository<LogPK, BatchLog> {

    protected BatchLogRepository() {
        super(BatchLog.class);
    }

    @Override
    protected void setWhereCriteria(DetachedCriteria criteria, BatchLog entity) {
        super.setWhereCriteria(criteria, entity);

        if (null != entity.getFromLogDateTime()) {
            criteria.add(Restrictions.ge("pk.logDateTime", PatternUtils.dateFormatConverter.format(entity.getFromLogDateTime())));
        }
        if (null != entity.getToLogDateTime()) {
            // Extend the upper bound to the end of the given minute or second
            long timeInMills = entity.getToLogDateTime().getTime();
            // Worked cases: 10:15:00.000 leaves no remainder modulo 60000, so it gains 59999 ms
            // and becomes 10:15:59.999. 10:15:30.000 leaves 30000, a whole second, so it gains 999
            // ms and becomes 10:15:30.999. 10:15:30.250 stays as given.
            long sec = (timeInMills % 60000L);
            if (0L == sec) {
                timeInMills += 59999L;
            } else {
                sec = sec % 1000L;
                if (0L == sec) {
                    timeInMills += 999L;
                }
            }
            criteria.add(Restrictions.le("pk.logDateTime", PatternUtils.dateFormatConverter.format(timeInMills)));
        }
    }

}
