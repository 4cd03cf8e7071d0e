/*
 * Contract for components that write a list of trace logs, found with the given criteria, as a
 * file into the HTTP response.
 */
package com.quaredex.igate.imanager.tracelog;

import com.quaredex.igate.repository.log.AbstractTraceLog;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public interface TraceLogDownloadBean<T extends AbstractTraceLog> {
	void downloadFile(HttpServletRequest request, HttpServletResponse response, T traceLog, List<T> list) throws Exception;
}
