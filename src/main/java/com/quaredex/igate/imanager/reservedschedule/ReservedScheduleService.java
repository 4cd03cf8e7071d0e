/*
 * Wraps ReservedScheduleRepository so that the ready and cancel changes each run in a transaction
 * of the logTransaction manager. The status read and the named update therefore happen in one
 * transaction.
 */
package com.quaredex.igate.imanager.reservedschedule;

import com.quaredex.igate.repository.log.ReservedSchedule;
import com.quaredex.igate.repository.log.ReservedSchedulePK;
import com.quaredex.imanager.service.LogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReservedScheduleService extends LogService<ReservedSchedulePK, ReservedSchedule> {

	@Autowired
	public void setJobResultRepository(ReservedScheduleRepository reservedScheduleRepository) {
		setRepository(reservedScheduleRepository);
	}

	@Transactional("logTransaction")
	public int updateReady(ReservedSchedule entity) {
		return ((ReservedScheduleRepository)repository).updateReady(entity);
	}

	@Transactional("logTransaction")
	public int updateCancel(ReservedSchedule entity) {
		return ((ReservedScheduleRepository)repository).updateCancel(entity);
	}
}
