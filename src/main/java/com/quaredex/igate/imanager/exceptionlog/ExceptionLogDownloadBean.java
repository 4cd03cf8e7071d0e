/*
 * Contract for writing a list of exception logs, matched by the given filter entity, into the HTTP
 * response as a downloadable file.
 */
package com.quaredex.igate.imanager.exceptionlog;

import com.quaredex.igate.repository.log.AbstractExceptionLog;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ExceptionLogDownloadBean<T extends AbstractExceptionLog> {

	void downloadFile(HttpServletRequest request, HttpServletResponse response, T exceptionLog, List<T> list) throws Exception;

}
