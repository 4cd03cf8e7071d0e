/*
 * Provides the LogService for data transaction logs. Its only work is to receive
 * DataTransactionLogRepository from Spring and pass it to the base class.
 */
package com.quaredex.igate.imanager.datatransactionlog;

import com.quaredex.igate.repository.log.DataTransactionLog;
import com.quaredex.igate.repository.log.DataTransactionLogPK;
import com.quaredex.imanager.service.LogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataTransactionLogService extends LogService<DataTransactionLogPK, DataTransactionLog> {
	@Autowired
	public void setDataTransactionLogRepository(DataTransactionLogRepository dataTransactionLogRepository) {
		this.setRepository(dataTransactionLogRepository);
	}
}
