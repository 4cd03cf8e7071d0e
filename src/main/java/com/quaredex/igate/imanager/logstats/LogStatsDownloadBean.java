package com.quaredex.igate.imanager.logstats;

import com.quaredex.igate.repository.log.LogStats;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The implementation writes the statistics rows to the response. It receives the type string and
 * the search criteria together with rows that were already queried.
 */
public interface LogStatsDownloadBean {

	/**
	 * 로그 통계 다운로드
	 * 
	 * @param request
	 * @param response
	 * @param type
	 * @param search
	 * @param values
	 * @throws Exception 
	 */
	void downloadStats(HttpServletRequest request, HttpServletResponse response, String type, LogStats search, List<LogStats> values) throws Exception;
}
