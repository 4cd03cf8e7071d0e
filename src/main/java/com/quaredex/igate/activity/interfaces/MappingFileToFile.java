/*
 * Activity that turns a received file into a file for a target service and records the new file as
 * a repository entry. execute picks the path from the interface service. With no request mapping,
 * copyFile either reuses the received file or rewrites it line by line when the line delimiters
 * differ. With a mapping, mappingFile maps each parsed input line into a header, body or trailer
 * output line. Both paths use createSendingFileRepository to name and time the new entry,
 * setFileStatus for its final status and getProperty for lookups that fall back from meta to
 * adapter; the resulting entry becomes the parameter's response data.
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
import com.quaredex.igate.message.file.FileConverterWrapper;
import com.quaredex.igate.message.file.IFileConverter;
import com.quaredex.igate.message.file.IFileConverter.LineType;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.igate.repository.meta.MappingDetail;
import com.quaredex.igate.repository.meta.MappingRule;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.util.FileUtils;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.igate.util.cron.CronExpression;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public class MappingFileToFile extends AbstractActivity {

	/**
	 * Fetched once from the application context bean named "calendar"; in this class it is used
	 * only when a cron schedule names a calendar.
	 */
	protected final CalendarManager calendarManager;
	protected final TransactionContextBean transactionContextBean;
	
	public static final String FILE_SEND = "file.send";

	public MappingFileToFile(Activity meta) {
		super(meta);

		calendarManager = (CalendarManager)Context.getApplicationContext().getBean("calendar");
		transactionContextBean = TransactionContextBean.getInstance();
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws IGateException {

		// args[0] is the adapter parameter, whose request data must be the received
		// FileRepository; args[1] is the interface service that links to the target service.
		AdapterParameter adapterParameter = (AdapterParameter)args[0];
		InterfaceService interfaceService = (InterfaceService)args[1];
		
		Interface interfaceMeta = adapterParameter.getInterface();
		
		FileRepository fileRepository = (FileRepository)adapterParameter.getRequestData();
		
		// With no request mapping id, the file is copied or only its delimiters are converted;
		// otherwise the mapping's rules are applied line by line.
		if (null == interfaceService.getRequestMappingId()) {
			fileRepository = copyFile(interfaceMeta, interfaceService, fileRepository, adapterParameter);
		} else {
			fileRepository = mappingFile(interfaceMeta, interfaceService, fileRepository, adapterParameter);
		}
		
		adapterParameter.setResponseData(fileRepository);
		
		return 0;
	}

	/**
	 * Produces the sending entry for a target service without field mapping. When the interface
	 * and service line delimiters are equal, including when both are blank, the entry simply
	 * points at the received file's path and length. Otherwise a new file is written line by line,
	 * but only after checking that the fixed record layouts agree once the delimiter bytes are
	 * removed.
	 */
	protected FileRepository copyFile(
			Interface interfaceMeta, InterfaceService interfaceService, FileRepository fileRepository, AdapterParameter adapterParameter)
			throws IGateException {

		Service service = (Service)MessageBeans.SINGLETON.serviceManager.get(interfaceService.getPk().getServiceId());
		Adapter adapter = (Adapter)MessageBeans.SINGLETON.adapterManager.get(service.getAdapterId());

		// Each side reads its own meta first and falls back to its adapter; the value is a hex
		// string that decodes to the delimiter bytes.
		String lineDelimiterInterface = getProperty(interfaceMeta, adapterParameter.getAdapter(), "file.line.delimiter");
		String lineDelimiterService = getProperty(service, adapter, "file.line.delimiter");
		
		byte[] lineDelimiterInterfaceBytes;
		try {
			// Blank values are normalized to null with zero delimiter bytes, so blank on both
			// sides compares as equal below.
			if (StringUtils.isBlank(lineDelimiterInterface)) {
				lineDelimiterInterface = null;
				
				lineDelimiterInterfaceBytes = new byte[0];
			} else {
				lineDelimiterInterfaceBytes = Hex.decodeHex(lineDelimiterInterface);
			}
		} catch (DecoderException e) {
			// Invalid hex is wrapped in an unchecked exception, which escapes before any
			// repository entry has been saved.
			throw new RuntimeException(e);
		}
		
		byte[] lineDelimiterServiceBytes;
		try {
			if (StringUtils.isBlank(lineDelimiterService)) {
				lineDelimiterService = null;
				
				lineDelimiterServiceBytes = new byte[0];
			} else {
				lineDelimiterServiceBytes = Hex.decodeHex(lineDelimiterService);
			}
		} catch (DecoderException e) {
			throw new RuntimeException(e);
		}
		
		// The entry is built here but not yet saved; each branch below saves it.
		FileRepository sendingFileRepository = createSendingFileRepository(
				interfaceMeta, interfaceService, service, fileRepository, adapterParameter);

		if (!Objects.equals(lineDelimiterInterface, lineDelimiterService)) {
			// Delimiters differ: check layouts match, then rewrite the file line by line
			String bufferLengthInterface = getProperty(interfaceMeta, adapterParameter.getAdapter(), "file.buffer.length");
			String bufferLengthService = getProperty(service, adapter, "file.buffer.length");
			// The buffer length must be set on both sides or on neither; setting it on only one
			// side rejects the file.
			if ((null == bufferLengthInterface && null != bufferLengthService) || (null != bufferLengthInterface && null == bufferLengthService)) {
				throw new IGateActivityException(
						getId(), "EGAT0050", "[EGAT0050] Inconsistent File : Interface {0}, Service {1}, {2}, {3}, {4}",
						new Object[] { interfaceMeta.getInterfaceId(), service.getServiceId(), "Buffer", bufferLengthInterface, bufferLengthService });
			} else if (null == bufferLengthInterface) {
				// Record lengths are compared only when neither side sets a buffer length; when
				// both set one, their values are not compared.
				String bodyLengthInterfaceString = getProperty(interfaceMeta, adapterParameter.getAdapter(), "file.body.length");
				int bodyLengthInterface = null != bodyLengthInterfaceString ? Integer.parseInt(bodyLengthInterfaceString) : 0;
				String bodyLengthServiceString = getProperty(service, adapter, "file.body.length");
				int bodyLengthService = null != bodyLengthServiceString ? Integer.parseInt(bodyLengthServiceString) : 0;
				// Lengths include the delimiter, so the content widths are what is compared:
				// interface body 102 with 2 delimiter bytes and service body 101 with 1 byte both
				// give 100 and pass. A missing body length counts as 0.
				if ((bodyLengthInterface - lineDelimiterInterfaceBytes.length) != (bodyLengthService - lineDelimiterServiceBytes.length)) {
					throw new IGateActivityException(
							getId(), "EGAT0050", "[EGAT0050] Inconsistent File : Interface {0}, Service {1}, {2}, {3}, {4}",
							new Object[] { interfaceMeta.getInterfaceId(), service.getServiceId(), "Body", bodyLengthInterface, bodyLengthService });
				}
				
				// Header and trailer lengths come from the metas only, with no adapter fallback,
				// and default to 0 before the same delimiter adjustment.
				int headerLengthInterface = interfaceMeta.getProperty("file.header.length", 0);
				int headerLengthService = service.getProperty("file.header.length", 0);
				if ((headerLengthInterface - lineDelimiterInterfaceBytes.length) != (headerLengthService - lineDelimiterServiceBytes.length)) {
					throw new IGateActivityException(
							getId(), "EGAT0050", "[EGAT0050] Inconsistent File : Interface {0}, Service {1}, {2}, {3}, {4}",
							new Object[] { interfaceMeta.getInterfaceId(), service.getServiceId(), "Header", headerLengthInterface, headerLengthService });
				}
				
				int trailerLengthInterface = interfaceMeta.getProperty("file.trailer.length", 0);
				int trailerLengthService = service.getProperty("file.trailer.length", 0);
				if ((trailerLengthInterface - lineDelimiterInterfaceBytes.length) != (trailerLengthService - lineDelimiterServiceBytes.length)) {
					throw new IGateActivityException(
							getId(), "EGAT0050", "[EGAT0050] Inconsistent File : Interface {0}, Service {1}, {2}, {3}, {4}",
							new Object[] { interfaceMeta.getInterfaceId(), service.getServiceId(), "Trailer", trailerLengthInterface, trailerLengthService });
				}
			}
			
			// Saved before writing so that the entry exists and can be updated to status 'F' if
			// writing fails.
			FileUtils.SINGLETON.saveFileRepository(sendingFileRepository, true);
			
			try (IFileConverter writer = new FileConverterWrapper(service, sendingFileRepository, logger)) {
				// Writing starts at offset 0 of the target file.
				writer.setPosition(0);
				
				try (IFileConverter reader = new FileConverterWrapper(interfaceMeta, fileRepository, logger)) {
					// The reader is built from the interface meta and the writer from the service
					// meta, and each line read is handed to the writer unchanged.
					while (!reader.isEOF()) {
						writer.writeLine(reader.readLine());
					}
				}
			} catch (Throwable e) {
				// Any failure, including Errors, marks the entry failed before rethrowing; IGate
				// exceptions pass through as they are, and anything else is wrapped as an IO error
				// that names the source file path.
				sendingFileRepository.setFileStatus('F');
				FileUtils.SINGLETON.updateFileRepository(sendingFileRepository);
				
				if (e instanceof IGateException) {
					throw (IGateException)e;
				} else {
					throw new IGateActivityException(getId(), e,
							"EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { fileRepository.getFilePath(), e.toString() });
				}
			}
			
			// The final length is read from disk after try-with-resources has closed both
			// converters.
			sendingFileRepository.setFileLength(new File(sendingFileRepository.getFilePath()).length());
			setFileStatus(sendingFileRepository, service);
			
			FileUtils.SINGLETON.updateFileRepository(sendingFileRepository);
		} else {
			// With equal delimiters no new file is written; the entry points at the received file
			// and is saved only here, already carrying its final status.
			sendingFileRepository.setFilePath(fileRepository.getFilePath());
			sendingFileRepository.setFileLength(fileRepository.getFileLength());
			setFileStatus(sendingFileRepository, service);
			
			FileUtils.SINGLETON.saveFileRepository(sendingFileRepository, true);
		}

		return sendingFileRepository;
	}

	/**
	 * Writes a new file for the target service by mapping each parsed input line with the rules
	 * for that line's kind. Rules are grouped by the mapping detail's target form: "header",
	 * "trailer", and any other value counts as body. During the run, the transaction's SID is
	 * switched to the service id and both metas are published in the context for property lookups;
	 * SID is restored however the method exits.
	 */
	protected FileRepository mappingFile(
			Interface interfaceMeta, InterfaceService interfaceService, FileRepository fileRepository, AdapterParameter adapterParameter)
			throws IGateException {
		List<MappingRule> headerMappingRuleList = new LinkedList<>();
		List<MappingRule> trailerMappingRuleList = new LinkedList<>();
		List<MappingRule> bodyMappingRuleList = new LinkedList<>();

		Mapping mapping = MappingEngine.getMapping(interfaceService.getRequestMappingId());

		// Each detail's rule is fetched once up front, and every input line reuses these lists.
		for (MappingDetail mappingDetail : mapping.getMappingDetails()) {
			switch (mappingDetail.getTargetForm()) {
			case "header":
				headerMappingRuleList.add(MappingEngine.getMappingRule(mappingDetail.getPk()));
				break;
			case "trailer":
				trailerMappingRuleList.add(MappingEngine.getMappingRule(mappingDetail.getPk()));
				break;
			default:
				bodyMappingRuleList.add(MappingEngine.getMappingRule(mappingDetail.getPk()));
				break;
			}
		}

		Service service = (Service)MessageBeans.SINGLETON.serviceManager.get(interfaceService.getPk().getServiceId());

		FileRepository sendingFileRepository =
				createSendingFileRepository(interfaceMeta, interfaceService, service, fileRepository, adapterParameter);
		// Saved before writing so that a failure can mark the entry 'F'.
		FileUtils.SINGLETON.saveFileRepository(sendingFileRepository, true);

		// setValue returns the previous SID, which the finally block restores.
		String originalSID = (String)transactionContextBean.setValue("SID", service.getServiceId());
		
		try {
			transactionContextBean.setContext("-Activity-GetInterfaceProperty", adapterParameter.getInterface());
			transactionContextBean.setContext("-Activity-GetServiceProperty", service);

			try (IFileConverter writer = new FileConverterWrapper(service, sendingFileRepository, logger)) {
				writer.setPosition(0);
				
				// These flags record whether the output still needs a header or trailer line that
				// the input did not supply.
				boolean composeHeader = true;
				boolean composeTrailer = true;
				
				LineType lineType;
				
				try (IFileConverter reader = new FileConverterWrapper(interfaceMeta, fileRepository, logger)) {
					while (LineType.EOF != (lineType = reader.parseLine())) {
						if (composeHeader) {
							composeHeader = false;
							
							// If the first input line is not a header, a header line is composed
							// first without applying the header rules, so the output always starts
							// with a header.
							if (LineType.Header != lineType) {
								writer.composeLine(LineType.Header);
							}
						}
						
						switch (lineType) {
						case Header:
							for (MappingRule mappingRule : headerMappingRuleList) {
								// Each rule writes into the writer's current record, using the
								// reader's current record as its single source.
								MappingEngine.mapping(mappingRule, logger, 
										writer.getFileRecord(), StringUtils.EMPTY, new Record[] { reader.getFileRecord() }, new String[] { StringUtils.EMPTY });
							}
							
							break;
						case Body:
							for (MappingRule mappingRule : bodyMappingRuleList) {
								MappingEngine.mapping(mappingRule, logger, 
										writer.getFileRecord(), StringUtils.EMPTY, new Record[] { reader.getFileRecord() }, new String[] { StringUtils.EMPTY });
							}
							
							break;
						case Trailer:
							for (MappingRule mappingRule : trailerMappingRuleList) {
								MappingEngine.mapping(mappingRule, logger, 
										writer.getFileRecord(), StringUtils.EMPTY, new Record[] { reader.getFileRecord() }, new String[] { StringUtils.EMPTY });
							}
							
							// A trailer in the input means no extra trailer is added at the end.
							composeTrailer = false;
							
							break;
						default:
							// Only Header, Body and Trailer can arrive here, because EOF ends the
							// loop.
							throw new IllegalStateException(lineType.toString());
						}
						
						// After mapping, the output line of the same kind as the input line is
						// emitted.
						writer.composeLine(lineType);
					}
					
					// Still true only when the input had no lines; an empty input therefore yields
					// just a header and a trailer.
					if (composeHeader) {
						writer.composeLine(LineType.Header);
					}
					
					// Added when the input ended without a trailer line.
					if (composeTrailer) {
						writer.composeLine(LineType.Trailer);
					}
				}
			}
		} catch (Throwable e) {
			// Marks the entry failed, then rethrows IGate and runtime exceptions as they are and
			// anything else as an Error.
			sendingFileRepository.setFileStatus('F');
			FileUtils.SINGLETON.updateFileRepository(sendingFileRepository);
			
			if (e instanceof IGateException) {
				throw (IGateException)e;
			}
			
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
			
			throw (Error)e;
		} finally {
			// Restored even on failure, so later activities see the caller's SID.
			transactionContextBean.setValue("SID", originalSID);
		}

		// The length is taken from disk after the converters have closed.
		sendingFileRepository.setFileLength(new File(sendingFileRepository.getFilePath()).length());
		setFileStatus(sendingFileRepository, service);
		
		FileUtils.SINGLETON.updateFileRepository(sendingFileRepository);

		return sendingFileRepository;
	}

	/**
	 * Builds an unsaved entry for the file to send. Its pk carries 'S', the service's adapter id,
	 * a file date and name derived from the service and the source file, and 0, and its status
	 * starts as 'M'. If the interface service has a cron expression, the creation time is the
	 * cron's next time after the source file's creation time, using a calendar when one is
	 * configured; otherwise it is the current time.
	 */
	protected FileRepository createSendingFileRepository(
			Interface interfaceMeta, InterfaceService interfaceService, Service service, FileRepository fileRepository,
			AdapterParameter adapterParameter) throws IGateException {
		String fileDateString = FileUtils.SINGLETON.getFileDate(service, fileRepository);
		String fileName = FileUtils.SINGLETON.getFileName(service, fileRepository, fileDateString);

		FileRepository sendingFileRepository = new FileRepository();
		
		sendingFileRepository.setPk(new FileRepositoryPK('S', service.getAdapterId(), fileDateString, fileName, 0));
		sendingFileRepository.setInterfaceServiceId(service.getServiceId());
		sendingFileRepository.setFileStatus('M');
		
		if (null != interfaceService.getCronExpression()) {
			CronExpression cronExpression = new CronExpression(interfaceService.getCronExpression());
			
			// The source creation time must match yyyy-MM-dd HH:mm:ss.SSS or parsing throws.
			LocalDateTime localDateTime = cronExpression.next(
					LocalDateTime.parse(fileRepository.getCreateDateTime(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")),
					(null != interfaceService.getCalendarId() ? calendarManager.getCalendarBean(interfaceService.getCalendarId()) : null));
			
			// The cron time is taken in the system zone and converted to epoch milliseconds at
			// whole seconds, so any sub-second part is dropped before formatting.
			sendingFileRepository.setCreateDateTime(
					PatternUtils.dateFormatConverter.format(
							localDateTime.atZone(ZoneId.systemDefault()).toEpochSecond() * 1000));
		} else {
			sendingFileRepository.setCreateDateTime(
					PatternUtils.dateFormatConverter.format(System.currentTimeMillis()));
		}

		return sendingFileRepository;
	}
	
	/**
	 * The first character of the service's file.send property becomes the final status, and an
	 * unset property gives 'R'; an empty value throws StringIndexOutOfBoundsException at charAt.
	 */
	protected void setFileStatus(FileRepository sendingFileRepository, Service service) {
		String async = service.getProperty("file.send", null);
		
		sendingFileRepository.setFileStatus(null != async ? async.charAt(0) : 'R');
	}

	/**
	 * The meta's own property wins, and the adapter's is used only when the meta has none; null
	 * means neither one sets it.
	 */
	protected String getProperty(PropertiedMeta propertiedMeta, Adapter adapter, String key) {
		String value = propertiedMeta.getProperty(key, null);
		
		if (null == value) {
			value = adapter.getProperty(key, null);
		}
		
		return value;
	}
}
