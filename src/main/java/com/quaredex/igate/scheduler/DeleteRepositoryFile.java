/*
 * Scheduled purge of repository files that delegates to FileUtils with the configured retention
 * value (default 100) and the inherited batch size.
 */
package com.quaredex.igate.scheduler;

import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.util.FileUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DeleteRepositoryFile extends AbstractDeleteTask {

	@Autowired
	protected FileUtils fileUtils;

	@Value("#{systemProperties['igate.file.delete.cron']?:'0 0 3 * * ?'}")
	private String fileDeleteCron;

	@Value("#{systemProperties['igate.file.save.duration']?:'100'}")
	private int fileSaveDuration;

	@Override
	public boolean execute(ScheduleContext scheduleConText) throws TaskException {
		// Any Throwable is logged and handed to ExceptionManager rather than rethrown. As a
		// result, execute returns true even when the delete fails.
		try {
			fileUtils.deleteRepositoryFiles(fileSaveDuration, batchSize);
		} catch (Throwable t) {
			if (logger.isWarnEnabled()) {
				logger.warn(t.getMessage(), t);
			}
			ExceptionManager.handleException(t);
		}
		return true;
	}

	@Override
	public String getDeleteCron() {
		return fileDeleteCron;
	}
}
