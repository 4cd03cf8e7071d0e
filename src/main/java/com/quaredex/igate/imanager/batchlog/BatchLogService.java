/*
 * Service for BatchLog entities keyed by LogPK, built on the generic LogService and wired by
 * Spring to BatchLogRepository.
 */
package com.quaredex.igate.imanager.batchlog;

import com.quaredex.igate.repository.log.BatchLog;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.imanager.service.LogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BatchLogService extends LogService<LogPK, BatchLog> {

    /**
     * Setter injection hands the repository to the inherited setRepository.
     */
    @Autowired
    public void setBatchLogRepository(BatchLogRepository batchLogRepository) {
        setRepository(batchLogRepository);
    }

}
