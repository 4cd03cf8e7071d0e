/*
 * Exports the trace log list to Excel by passing the response, the fixed name "TraceLog" and the
 * given rows to ExcelFileBean.write, serving as the TraceLogDownloadBean for TraceLog.
 */
package com.quaredex.igate.imanager.tracelog;

import com.quaredex.igate.imanager.ExcelFileBean;
import com.quaredex.igate.repository.log.TraceLog;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;

/**
 * Excel export of the trace log list.
 */
@Component
public class TraceLogExcelDownloadBean implements TraceLogDownloadBean<TraceLog> {

	@Override
	public void downloadFile(HttpServletRequest request, HttpServletResponse response, TraceLog traceLog, List<TraceLog> list) throws Exception {
		ExcelFileBean.write(response, "TraceLog", list);
	}
}
