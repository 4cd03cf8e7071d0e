package com.quaredex.igate.imanager.tracelog;

import com.quaredex.igate.repository.log.TraceLog;

import org.springframework.stereotype.Service;

/**
 * The service of the trace log screen over TraceLog.
 */
@SuppressWarnings("serial")
@Service
public class TraceLogService extends AbstractTraceLogService<TraceLog> {
}
