/*
 * Generic service for trace logs that reads bodies, dumps and records from a remote log viewer
 * over JMX. Each call asks the proxy factory for a TraceLogViewerMBean proxy on the instance named
 * by the log's instance id, under the object name igate:name=traceLogViewer, and passes the trace
 * log to it.
 */
package com.quaredex.igate.imanager.tracelog;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.igate.repository.log.AbstractTraceLog;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.igate.tracelog.TraceLogViewerMBean;
import com.quaredex.imanager.service.LogService;

import java.rmi.RemoteException;

import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("serial")
public class AbstractTraceLogService<T extends AbstractTraceLog> extends LogService<LogPK, T> {
	@Autowired
	protected JmxProxyFactory jmxProxyFactory;

	@Autowired
	public void setTraceLogRepository(AbstractTraceLogRepository traceLogRepository) {
		this.setRepository(traceLogRepository);
	}

	/**
	 * Returns whatever object the viewer gives back, and the controller converts it to bytes
	 * according to its runtime type.
	 */
	public Object getBody(T traceLog) throws RemoteException, IGateException {
		return jmxProxyFactory.getMBeanProxy(traceLog.getLogInstanceId(), "igate:name=traceLogViewer",
				TraceLogViewerMBean.class).getBody(traceLog);
	}

	public String getDump(T traceLog) throws RemoteException, IGateException {
		return jmxProxyFactory.getMBeanProxy(traceLog.getLogInstanceId(), "igate:name=traceLogViewer",
				TraceLogViewerMBean.class).getDump(traceLog);
	}

	public String getRecord(T traceLog) throws RemoteException, IGateException {
		return jmxProxyFactory.getMBeanProxy(traceLog.getLogInstanceId(), "igate:name=traceLogViewer",
				TraceLogViewerMBean.class).getRecord(traceLog);
	}
}
