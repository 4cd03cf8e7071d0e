/*
 * Serves batch log records, keyed by LogPK, under URI through the generic LogController, with
 * Spring injecting FileLogService. It declares no constructor, so the base class's no-argument
 * constructor is the one used.
 */
package com.quaredex.igate.imanager.filelog;

import com.quaredex.igate.repository.log.BatchLog;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.imanager.controller.LogController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(FileLogController.URI)
public class FileLogController extends LogController<LogPK, BatchLog>{
	public static final String URI = "/igate/fileLog";
	@Autowired
	public void setFileLogService(FileLogService fileLogService) {
		this.setService(fileLogService);
	}
}
