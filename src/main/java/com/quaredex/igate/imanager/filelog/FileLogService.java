/*
 * Provides the LogService for batch logs. It receives FileLogRepository from Spring through
 * setExceptionLogRepository and hands it to the base class.
 */
package com.quaredex.igate.imanager.filelog;

import com.quaredex.igate.repository.log.BatchLog;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.imanager.service.LogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileLogService extends LogService<LogPK, BatchLog> {
	@Autowired
	public void setExceptionLogRepository(FileLogRepository fileLogRepository) {
		this.setRepository(fileLogRepository);
	}
}
