/*
 * Exposes data transaction log records to web requests under URI by reusing the generic
 * LogController, typed to DataTransactionLogPK keys and DataTransactionLog entities. Spring
 * supplies the DataTransactionLogService it works with.
 */
package com.quaredex.igate.imanager.datatransactionlog;

import com.quaredex.igate.repository.log.DataTransactionLog;
import com.quaredex.igate.repository.log.DataTransactionLogPK;
import com.quaredex.imanager.controller.LogController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(DataTransactionLogController.URI)
public class DataTransactionLogController extends LogController<DataTransactionLogPK, DataTransactionLog> {
	public static final String URI = "/igate/dataTransactionLog";
	
	public DataTransactionLogController() {
		// Every instance passes the same fixed name, DataTransactionLogEditor, to the base
		// controller.
		super("DataTransactionLogEditor");
	}
	
	/**
	 * Spring calls this after construction, and it is the only place here that gives the base
	 * class its service.
	 */
	@Autowired
	public void setDataTransactionService(DataTransactionLogService dataTransactionLogService) {
		this.setService(dataTransactionLogService);
	}
}
