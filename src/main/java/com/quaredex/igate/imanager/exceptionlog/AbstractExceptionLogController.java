/*
 * Base controller for exception-log screens that adds an Excel export to the inherited log
 * handlers. The export binds the request's filter fields into an entity and lets the service
 * unformalize it. It then logs the user, the remote address, the log type and the filter, fetches
 * every matching row with full exception text and stack through listEntire, and hands the rows to
 * the injected ExceptionLogDownloadBean, which writes the response.
 */
package com.quaredex.igate.imanager.exceptionlog;

import com.quaredex.igate.repository.log.AbstractExceptionLog;
import com.quaredex.igate.repository.log.ExceptionLogPK;
import com.quaredex.imanager.controller.LogController;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public class AbstractExceptionLogController<T extends AbstractExceptionLog> extends LogController<ExceptionLogPK, T> {
	
	public static final String URI = "/igate/exceptionLog";

	@Autowired
	protected ExceptionLogDownloadBean<T> exceptionLogDownload;

	@Autowired
	public void setExceptionLogService(AbstractExceptionLogService exceptionLogService) {
		this.setService(exceptionLogService);
	}

	@RequestMapping(path = "/exportExcel", method = RequestMethod.POST)
	public void exportExcel(HttpServletRequest request, @ModelAttribute T exceptionLog, HttpServletResponse response) throws Exception {
		try {
			// Unformalizing first means the logged filter and the query both use the normalized
			// entity.
			service.unformalize(exceptionLog);
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(), httpSession.getRemote(), exceptionLog.getClass().getSimpleName(), JsonMarshaller.dumpObject(exceptionLog));
			}
			// The cast relies on the service being the AbstractExceptionLogService injected above,
			// the type that provides listEntire.
			exceptionLogDownload.downloadFile(request, response, exceptionLog, ((AbstractExceptionLogService<T>) service).listEntire(exceptionLog));
		} catch (Throwable t) {
			if (logger.isErrorEnabled()) {
				logger.error(t.toString(), t);
			}
			// The failure is logged with its stack trace and then rethrown, so the caller still
			// receives it.
			throw t;
		}
	}

}
