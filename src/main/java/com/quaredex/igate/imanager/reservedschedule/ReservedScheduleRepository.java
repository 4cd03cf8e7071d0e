/*
 * Queries and updates reserved-schedule rows in the log store. Search criteria extend the
 * inherited ones with a reserve-time range. The two update methods load the current row and run a
 * named update query only when its execute status permits the change. They return the affected-row
 * count, or 0 when the change is not allowed.
 */
package com.quaredex.igate.imanager.reservedschedule;

import com.quaredex.igate.repository.log.ReservedSchedule;
import com.quaredex.igate.repository.log.ReservedSchedulePK;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.repository.LogRepository;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ReservedScheduleRepository extends LogRepository<ReservedSchedulePK, ReservedSchedule> {

	public ReservedScheduleRepository() {
		super(ReservedSchedule.class);
	}

	@Override
	protected void setWhereCriteria(DetachedCriteria criteria, ReservedSchedule entity) {
		super.setWhereCriteria(criteria, entity);
		
		// Criteria on ReserveDateTime between
		if (null != entity.getFromReserveDateTime()) {
			// The lower bound is inclusive and is compared against the formatted text of the date.
			criteria.add(Restrictions.ge("pk.reserveDateTime", PatternUtils.dateFormatConverter.format(entity.getFromReserveDateTime())));
		}
		if (null != entity.getToReserveDateTime()) {
			// Widens a to-time given at minute or second precision so that the whole minute or
			// second is included under the strict less-than below. Example: 120000 ms is a whole
			// minute, so it becomes 179999; 121000 ms is a whole second, so it becomes 121999;
			// 121500 ms stays as it is.
			long timeInMills = entity.getToReserveDateTime().getTime();
			long sec1 = timeInMills % 60000;
			if (0 == sec1) {
				//00:00 -> 00:00:59.999
				timeInMills = timeInMills + 59999;
			} else {
				long sec2 = sec1 % 1000;
				if (0 == sec2) {
					//00:00:01 -> 00:00:01.999
					timeInMills = timeInMills + 999;
				}
			}
			criteria.add(Restrictions.lt("pk.reserveDateTime", PatternUtils.dateFormatConverter.format(timeInMills)));
		}
	}

	public int updateReady(ReservedSchedule entity) {
		ReservedSchedule reservedSchedule = (ReservedSchedule)dao.get(entity.getPk());
		// Reset to ready is allowed only from status D, S, C or E; any other status returns 0
		// without touching the row.
		if (reservedSchedule.getExecuteStatus() == 'D' || reservedSchedule.getExecuteStatus() == 'S' ||
				reservedSchedule.getExecuteStatus() == 'C' || reservedSchedule.getExecuteStatus() == 'E')
			return dao.updateByNamedQueryAndNamedParam("reservedSchedule.update.status.readyWithException", new String[] {"pk"}, new Object[] {entity.getPk()});
		else
			return 0;
	}

	public int updateCancel(ReservedSchedule entity) {
		ReservedSchedule reservedSchedule = (ReservedSchedule)dao.get(entity.getPk());
		// Cancel is allowed only from status R or W; any other status returns 0.
		if (reservedSchedule.getExecuteStatus() == 'R' || reservedSchedule.getExecuteStatus() == 'W')
			return dao.updateByNamedQueryAndNamedParam("reservedSchedule.update.status.cancel", new String[] {"pk"}, new Object[] {entity.getPk()});
		else
			return 0;
	}
}
