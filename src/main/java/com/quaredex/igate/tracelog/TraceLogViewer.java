/*
 * Exposes a trace-log processor through an MBean interface, each method delegating to the injected
 * processor. Before delegating, each call sets the calling thread's context class loader to the
 * processor's class loader. That way, classes looked up through the context loader during the call
 * resolve from the processor's loader.
 */
package com.quaredex.igate.tracelog;

import com.quaredex.igate.repository.log.AbstractTraceLog;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TraceLogViewer<T extends AbstractTraceLog> implements TraceLogViewerMBean<T> {
    protected final Log logger = LogFactory.getLog(getClass());

    @Autowired
    protected TraceLogProcessor<T> traceLogProcessor;

    @Override
    public String getDump(T onlineTraceLog) throws RemoteException {
        Thread.currentThread().setContextClassLoader(traceLogProcessor.getClass().getClassLoader());
        return traceLogProcessor.getDump(onlineTraceLog);
    }

    @Override
    public String getRecord(T onlineTraceLog) throws RemoteException {
        Thread.currentThread().setContextClassLoader(traceLogProcessor.getClass().getClassLoader());
        if (0 < onlineTraceLog.getMessageSize()) {
            return traceLogProcessor.getMessage(onlineTraceLog);
        }
        if (0 < onlineTraceLog.getBodySize()) {
            return traceLogProcessor.parseMessage(onlineTraceLog, traceLogProcessor.getBody(onlineTraceLog));
        }
        return null;
    }

    @Override
    public Object getBody(T onlineTraceLog) throws RemoteException {
        Thread.currentThread().setContextClassLoader(traceLogProcessor.getClass().getClassLoader());
        return traceLogProcessor.getBody(onlineTraceLog);
    }
}
