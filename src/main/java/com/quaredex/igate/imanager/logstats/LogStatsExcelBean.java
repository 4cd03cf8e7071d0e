/*
 * Declares one operation that turns log statistics rows, request and title into a byte array.
 */
package com.quaredex.igate.imanager.logstats;

import com.quaredex.igate.repository.log.LogStats;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface LogStatsExcelBean {

    /**
     * Declared to throw any Exception, so callers must handle every checked failure.
     */
    byte[] generateExcel(HttpServletRequest request, LogStats params, List<LogStats> logStatsList, String title) throws Exception;
}
