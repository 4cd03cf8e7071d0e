package com.quaredex.igate.tracelog;

import com.quaredex.igate.repository.log.AbstractTraceLog;

import java.rmi.RemoteException;

/**
 * Management interface of the trace log viewer (bean igate:name=traceLogViewer on a log instance):
 * reads the stored body, dump and record of one trace log.
 */
public interface TraceLogViewerMBean<T extends AbstractTraceLog> {

	/**
	 * Returns the dump of the logged message.
	 */
	String getDump(T onlineTraceLog) throws RemoteException;

	/**
	 * Returns the logged message as a record, or null when nothing was stored.
	 */
	String getRecord(T onlineTraceLog) throws RemoteException;

	/**
	 * Returns the stored body of the logged message.
	 */
	Object getBody(T onlineTraceLog) throws RemoteException;
}
