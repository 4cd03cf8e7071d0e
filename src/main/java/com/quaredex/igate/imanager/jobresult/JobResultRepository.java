/*
 * Adds scheduled-time range filters to the base log query for job results. Both bounds are
 * formatted with PatternUtils.dateFormatConverter before they are compared with
 * pk.scheduledDateTime.
 */
package com.quaredex.igate.imanager.jobresult;

import com.quaredex.igate.repository.log.JobResult;
import com.quaredex.igate.repository.log.JobResultPK;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.repository.LogRepository;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class JobResultRepository extends LogRepository<JobResultPK, JobResult> {

	public JobResultRepository() {
		super(JobResult.class);
	}

	@Override
	protected void setWhereCriteria(DetachedCriteria detachedCriteria, JobResult criteria) {
        super.setWhereCriteria(detachedCriteria, criteria);
        if (null != criteria.getFromScheduledDateTime()) {
        	// The lower bound is inclusive.
        	detachedCriteria.add(Restrictions.ge("pk.scheduledDateTime", PatternUtils.dateFormatConverter.format(criteria.getFromScheduledDateTime())));
        }

        if (null != criteria.getToScheduledDateTime()) {
        	long scheduledDateTime = criteria.getToScheduledDateTime().getTime();
        	// A zero remainder means the bound falls exactly on a minute.
        	long remainder = scheduledDateTime % 60000L; // 분 단위 시각인지 확인
        	if (0 == remainder) {
        		// This widens the bound so the whole minute is matched, e.g. 10:05:00.000 becomes
        		// 10:05:59.999.
        		scheduledDateTime = scheduledDateTime + 59999l; // 59초 999
        	} else {
        		remainder = remainder % 1000l;
        		if (0 == remainder) {
        			// A bound on a whole second is widened to that second, e.g. 10:05:30.000
        			// becomes 10:05:30.999; other bounds stay unchanged.
        			scheduledDateTime = scheduledDateTime + 999l; // 999
        		}
        	}
        	
        	// The upper bound uses a strict less-than on the widened value.
        	detachedCriteria.add(Restrictions.lt("pk.scheduledDateTime", PatternUtils.dateFormatConverter.format(scheduledDateTime)));
        }
    }

}
