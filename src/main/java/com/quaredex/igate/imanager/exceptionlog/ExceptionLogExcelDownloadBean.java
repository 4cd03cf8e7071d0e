/*
 * Exports the exception log list to Excel by passing the response, the fixed name "ExceptionLog"
 * and the given rows to ExcelFileBean.write; registered as a component, it is the
 * ExceptionLogDownloadBean for ExceptionLog.
 */
package com.quaredex.igate.imanager.exceptionlog;

import com.quaredex.igate.imanager.ExcelFileBean;
import com.quaredex.igate.repository.log.ExceptionLog;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;

/**
 * Excel export of the exception log list, with the stacks.
 */
@Component
public class ExceptionLogExcelDownloadBean implements ExceptionLogDownloadBean<ExceptionLog> {

	@Override
	public void downloadFile(HttpServletRequest request, HttpServletResponse response, ExceptionLog exceptionLog, List<ExceptionLog> list) throws Exception {
		ExcelFileBean.write(response, "ExceptionLog", list);
	}
}
