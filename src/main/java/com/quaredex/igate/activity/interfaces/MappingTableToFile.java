/*
 * Writes rows from a table extract into a file, one call per chunk, and keeps a sending-file entry
 * in the file repository current between calls. execute reads the adapter parameter, interface
 * service and request data from args[0] to args[2]. A table-begin call creates and saves a new 'M'
 * entry and writes a header, while later calls load that entry and resume at its stored offset.
 * Each row is mapped into the writer's file record and written as a body line. A table-end call
 * adds a trailer and sets the final status and length, resets the offset to zero and hands the
 * entry back as response data; any failure marks the entry 'F' before rethrowing.
 */
package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.CalendarManager;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.MappingEngine;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.file.FileConverterWrapper;
import com.quaredex.igate.message.file.IFileConverter;
import com.quaredex.igate.message.valueobject.ValueObjectMessageConverter;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.session.database.TableContext;
import com.quaredex.igate.util.FileUtils;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.igate.util.cron.CronExpression;
import com.quaredex.imanager.message.MessageLog;

import java.nio.file.FileSystems;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.commons.io.file.PathUtils;

public class MappingTableToFile extends AbstractActivity {
	protected final TransactionContextBean transactionContextBean;
	/**
	 * Calendar bean looked up by the name "calendar"; it supplies the calendar passed into cron
	 * evaluation.
	 */
	protected final CalendarManager calendarManager;

	public MappingTableToFile(Activity activity) {
		super(activity);
		transactionContextBean = TransactionContextBean.getInstance();
		calendarManager = (CalendarManager) Context.getApplicationContext().getBean("calendar");
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws Exception {
		AdapterParameter adapterParameter = (AdapterParameter) args[0];
		InterfaceService interfaceService = (InterfaceService) args[1];
		Object requestData = args[2];
		Interface interfaceProperty = adapterParameter.getInterface();
		// The table context stored under "-Extract-Table-Context"; only its createdTime is read,
		// and only when there is no scheduled timestamp.
		TableContext tableContext = (TableContext) this.transactionContextBean.getContext("-Extract-Table-Context");
		Service serviceProperty = MessageBeans.SINGLETON.serviceManager.get(interfaceService.getPk().getServiceId());
		// The in-memory received entry supplies the inputs from which the sending key is derived.
		FileRepository fileRepository = getSendingFileRepository(interfaceProperty, interfaceService, serviceProperty, createReceivedFileRepository(interfaceProperty, adapterParameter, tableContext),
											adapterParameter);
		// try-with-resources closes the writer before the catch runs, so the writer is closed
		// before the status is set to 'F'.
		try (IFileConverter writer = new FileConverterWrapper(serviceProperty, fileRepository, logger)) {
			// A new file starts with a header. A continuing chunk moves the writer to the offset
			// saved by the previous call, so its body lines follow the earlier ones.
			if (adapterParameter.isTableBegin()) {
				writer.composeLine(IFileConverter.LineType.Header);
			}
			else {
				writer.setPosition(fileRepository.getFileOffset());
			}

			// A ValueArray is written as one body line per element; any other value is written as
			// a single row.
			if (requestData instanceof ValueArray) {
				for (Object requestValue : (ValueArray) requestData) {
					saveToFile(interfaceProperty, interfaceService, serviceProperty, requestValue, writer);
				}
			}
			else {
				saveToFile(interfaceProperty, interfaceService, serviceProperty, requestData, writer);
			}

			if (adapterParameter.isTableEnd()) {
				writer.composeLine(IFileConverter.LineType.Trailer);
			}

			// The offset is stored on every call so the next chunk can resume from it; on table
			// end it is then reset to 0.
			fileRepository.setFileOffset(writer.getPosition());
		}
		catch (Throwable e) {
			// Any Throwable, including an Error, marks the entry failed and saves it before
			// rethrowing, so the stored entry records the failure.
			fileRepository.setFileStatus('F');
			FileUtils.SINGLETON.updateFileRepository(fileRepository);
			throw e;
		}

		if (adapterParameter.isTableEnd()) {
			setFileStatus(fileRepository, serviceProperty);
			// The length is read from the file on disk after the writer has been closed.
			fileRepository.setFileLength(PathUtils.readBasicFileAttributes(FileSystems.getDefault().getPath(fileRepository.getFilePath())).size());
			fileRepository.setFileOffset(0L);
			adapterParameter.setResponseData(fileRepository);
		}

		// Runs on every successful call, saving the offset for a middle chunk or the final status
		// and length for the last one.
		FileUtils.SINGLETON.updateFileRepository(fileRepository);

		return 0;
	}

	/**
	 * Builds an in-memory 'R' entry that only serves as the source of the date, name and sequence
	 * for the send key, and of the base create time. It is not saved here.
	 */
	protected FileRepository createReceivedFileRepository(Interface interfaceProperty, AdapterParameter adapterParameter, TableContext tableContext) {
		// Without a scheduled timestamp, the table context's createdTime in milliseconds is
		// wrapped in a Date.
		Date scheduledTimestamp = adapterParameter.getScheduledTimestamp();
		if (null == scheduledTimestamp) {
			scheduledTimestamp = new Date(tableContext.createdTime);
		}

		FileRepository fileRepository = new FileRepository();
		// The key is type 'R', the adapter id, the first eight characters of the timestamp in the
		// standard format, the "table.name" property or else the interface id, and sequence 0.
		fileRepository.setPk(new FileRepositoryPK('R', adapterParameter.getAdapterId(), PatternUtils.dateFormatStandard.format(scheduledTimestamp).substring(0, 8),
											interfaceProperty.getProperty("table.name", interfaceProperty.getInterfaceId()), 0));
		fileRepository.setInterfaceServiceId(interfaceProperty.getInterfaceId());
		fileRepository.setCreateDateTime(PatternUtils.dateFormatConverter.format(scheduledTimestamp.getTime()));
		return fileRepository;
	}

	protected FileRepository getSendingFileRepository(Interface interfaceProperty, InterfaceService interfaceService, Service serviceProperty, FileRepository receivedFileRepository,
									AdapterParameter adapterParameter) throws IGateException {
		// FileUtils derives the file date and name from the service and the received entry; the
		// sequence is copied straight from the received entry.
		String fileDate = FileUtils.SINGLETON.getFileDate(serviceProperty, receivedFileRepository);
		String fileName = FileUtils.SINGLETON.getFileName(serviceProperty, receivedFileRepository, fileDate);
		FileRepositoryPK key = new FileRepositoryPK('S', serviceProperty.getAdapterId(), fileDate, fileName, receivedFileRepository.getPk().getFileSequence());

		FileRepository fileRepository;
		// Only the begin chunk creates and saves the entry. Later chunks must find an entry under
		// the key built here, or they fail with EGAT0051.
		if (adapterParameter.isTableBegin()) {
			fileRepository = new FileRepository();
			fileRepository.setPk(key);
			fileRepository.setInterfaceServiceId(serviceProperty.getServiceId());
			fileRepository.setFileStatus('M');
			// With a cron expression, the create time is the next cron time after the received
			// create time, using the interface service's calendar or null. Without a cron
			// expression it is the current time.
			if (null != interfaceService.getCronExpression()) {
				CronExpression cron = new CronExpression(interfaceService.getCronExpression());
				LocalDateTime localDateTime = cron.next(
												LocalDateTime.parse(receivedFileRepository.getCreateDateTime(), DateTimeFormatter.ofPattern(PatternUtils.dateFormatConverter.getPattern())),
												null != interfaceService.getCalendarId() ? this.calendarManager.getCalendarBean(interfaceService.getCalendarId()) : null);
				// The local time is turned into epoch seconds in the system zone and multiplied by
				// 1000, so the milliseconds are always zero; for example 1,700,000,000 s becomes
				// 1,700,000,000,000 ms.
				fileRepository.setCreateDateTime(PatternUtils.dateFormatConverter.format(localDateTime.atZone(ZoneId.systemDefault()).toEpochSecond() * 1000));
			}
			else {
				fileRepository.setCreateDateTime(PatternUtils.dateFormatConverter.format(System.currentTimeMillis()));
			}

			FileUtils.SINGLETON.saveFileRepository(fileRepository, true);
		}
		else {
			fileRepository = FileUtils.SINGLETON.getFileRepository(key);
			if (null == fileRepository) {
				throw new IGateActivityException(getId(), "EGAT0051", "[EGAT0051] File Not Found : {0}", new Object[]{key});
			}
		}

		return fileRepository;
	}

	protected void saveToFile(Interface interfaceProperty, InterfaceService interfaceService, Service serviceProperty, Object requestData, IFileConverter writer) throws IGateException {
		// setValue returns the previous SID, which the finally restores even if mapping or parsing
		// throws.
		String oldServceId = (String) this.transactionContextBean.setValue("SID", serviceProperty.getServiceId());
		try {
			this.transactionContextBean.setContext("-Activity-GetInterfaceProperty", interfaceProperty);
			this.transactionContextBean.setContext("-Activity-GetServiceProperty", serviceProperty);

			// The row is parsed into a record by a converter bound to the interface's adapter. It
			// is then mapped, using the request mapping id, into the writer's file record.
			MappingEngine.mapping(interfaceService.getRequestMappingId(), logger, writer.getFileRecord(), "",
									new Record[]{(new ValueObjectMessageConverter((Adapter) MessageBeans.SINGLETON.adapterManager.get(interfaceProperty.getAdapterId()), requestData))
									.parseInterfaceRequest(interfaceProperty, logger)},
									new String[]{""});

			if (logger.isTraceEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(serviceProperty.getServiceId() + " Request");
				((RecordImpl) writer.getFileRecord()).dump(buffer, "\n", false);
				MessageLog.trace(logger, "DGAT0012", "[DGAT0012] mapped result : {0}", new Object[]{buffer.toString()});
			}
		}
		finally {
			this.transactionContextBean.setValue("SID", oldServceId);
		}

		// The body line is written from the mapped file record after SID is restored, and only if
		// the mapping did not throw.
		writer.composeLine(IFileConverter.LineType.Body);
	}

	/**
	 * Only the first character of the "file.send" property is kept, so "sftp" gives 's'; when the
	 * property is absent the status is 'R'.
	 */
	protected void setFileStatus(FileRepository fileRepository, Service serviceProperty) {
		String methodString = serviceProperty.getProperty("file.send", null);
		fileRepository.setFileStatus(null != methodString ? methodString.charAt(0) : 'R');
	}
}
