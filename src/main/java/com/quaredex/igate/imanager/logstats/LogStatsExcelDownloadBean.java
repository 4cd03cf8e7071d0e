/*
 * Exports a log statistics list to Excel through ExcelFileBean.write as the LogStatsDownloadBean,
 * naming the file after the list type.
 */
package com.quaredex.igate.imanager.logstats;

import com.quaredex.igate.imanager.ExcelFileBean;
import com.quaredex.igate.repository.log.LogStats;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;

/**
 * Excel export of the log statistics lists, named after the list type.
 */
@Component
public class LogStatsExcelDownloadBean implements LogStatsDownloadBean {

	@Override
	public void downloadStats(HttpServletRequest request, HttpServletResponse response, String type, LogStats search, List<LogStats> values)
			throws Exception {
		// A type "X" gives the name "LogStats_X"; a null type gives "LogStats_null", because Java
		// string concatenation prints null as text.
		ExcelFileBean.write(response, "LogStats_" + type, values);
	}
}
