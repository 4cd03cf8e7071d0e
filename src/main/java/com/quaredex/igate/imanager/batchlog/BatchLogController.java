/*
 * Serves batch log records under /igate/batchLog by binding the batch log service to the generic
 * LogController, which is typed by the LogPK key and the BatchLog entity.
 */
package com.quaredex.igate.imanager.batchlog;

import com.quaredex.igate.repository.log.BatchLog;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.imanager.controller.LogController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = BatchLogController.URI)
public class BatchLogController extends LogController<LogPK, BatchLog> {

    public static final String URI = "/igate/batchLog";

    /**
     * Spring injects the service here, and the setter passes it on to the inherited setService.
     */
    @Autowired
    public void setBatchLogService(BatchLogService batchLogService) {
        setService(batchLogService);
    }

}
