package com.quaredex.igate.imanager.tracelog;

import com.quaredex.igate.repository.log.TraceLog;

import org.springframework.stereotype.Repository;

/**
 * The repository of the trace log screen over TraceLog.
 */
@SuppressWarnings("serial")
@Repository
public class TraceLogRepository extends AbstractTraceLogRepository<TraceLog> {
	/**
	 * Binds the shared trace log repository to the TraceLog entity.
	 */
	public TraceLogRepository() {
		super(TraceLog.class);
	}
}
