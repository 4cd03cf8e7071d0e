/*
 * Spring service that hands statistics queries to LogStatsRepository. The injected repository is
 * stored through the inherited setRepository and read back through the inherited repository field.
 */
package com.quaredex.igate.imanager.logstats;

import com.quaredex.igate.repository.log.LogStats;
import com.quaredex.igate.repository.log.LogStatsPK;
import com.quaredex.imanager.service.LogService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * \~ korean 로그통계 PK의 서비스 구현클래스.
 *
 * @see LogStats
 */
@Service
public class LogStatsService extends LogService<LogStatsPK, LogStats> {
	@Autowired
	public void setLogStatsRepository(LogStatsRepository logStatsRepository) {
		setRepository(logStatsRepository);
	}

	/**
	 * The cast relies on the setter above having stored a LogStatsRepository.
	 */
	public List<LogStats> logStatsList(LogStats logStats, String listType) {
		return ((LogStatsRepository) repository).logStatsList(logStats, listType);
	}

	
}
