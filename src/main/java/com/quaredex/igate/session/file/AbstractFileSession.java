/*
 * Base for file-transfer sessions: it resolves settings, picks files to send and registers
 * received files in the file repository. Settings come from the call parameter, then the service
 * or interface, then metadata. Sending takes a list from getSendFiles, and activateSend tries each
 * entry until one activates, putting its TID and SID into the transaction context. Receiving goes
 * through getFileRepository, which keys a record by adapter, date and time of day, creates or
 * reactivates it, and appends it to the request data collection. Responses cannot be read
 * separately, and writes report no ack.
 */
package com.quaredex.igate.session.file;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.util.FileUtils;
import com.quaredex.igate.util.PatternUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public abstract class AbstractFileSession extends AbstractPooledSession {
	public static final String USER_ID = "user.id";
	public static final String USER_PASSWORD = "user.password";
	public static final String MODE_CONT = "mode.continue";
	public static final String MODE_OVERWRITE = "mode.overwrite";
	public static final String DIRECTORY_PERMISSION = "directory.permission";
	public static final String READABLE_CONTROL = "readable.controlFile";
	public static final String READABLE_TIME = "readable.timestamp";
	public static final String TRIGGER_READ = "trigger.read";
	/**
	 * Matches name(args). Group 1 is the word and group 2 the text in the parentheses, so
	 * "move(/done)" gives "move" and "/done".
	 */
	public static final String TRIGGER_READ_PATTERN = "(\\w+)\\s*\\((.*)\\)";
	/**
	 * Placeholder replaced by the file name in the control-file setting.
	 */
	public static final String FILE_NAME_VAR = "${name}";
	/**
	 * Read once when the class loads and shared by every file session.
	 */
	private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.File");
	protected final TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();

	public AbstractFileSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter) {
		super(connector, sessionPool, adapterParameter);
	}

	@Override
	public boolean hasWriteAck() {
		return false;
	}

	@Override
	protected final boolean isActivated() {
		return activated;
	}

	@Override
	protected void doReadResponse(AdapterParameter adapterParameter, long timeout) throws Exception {
		// Reading a separate response is not supported for file sessions.
		throw new UnsupportedOperationException();
	}

	/**
	 * Lookup order: the parameter value, then the service property when isService is set,
	 * otherwise the interface property when there is an interface, then meta. Returns null if none
	 * has the key.
	 */
	protected String getProperty(String key, AdapterParameter adapterParameter, boolean isService, PropertiedMeta meta) {
		String value = adapterParameter.getValueString(key);
		if (null == value) {
			if (isService) {
				value = adapterParameter.getService().getProperty(key, (String) null);
			} else if (null != adapterParameter.getInterface()) {
				value = adapterParameter.getInterface().getProperty(key, (String) null);
			}
		}
		if (null == value && null != meta) {
			value = meta.getProperty(key, (String) null);
		}
		return value;
	}

	/**
	 * A collection is copied into a new list because activateSend removes from it. A single
	 * FileRepository is wrapped in a list. Anything else falls back to the adapter's pending sends
	 * from FileUtils.
	 */
	protected List<FileRepository> getSendFiles(AdapterParameter adapterParameter) {
		Object request = adapterParameter.getRequestData();
		if (request instanceof Collection) {
			return new ArrayList<FileRepository>((Collection) request);
		} else if (request instanceof FileRepository) {
			List<FileRepository> fileSends = new ArrayList<FileRepository>(1);
			fileSends.add((FileRepository) request);
			return fileSends;
		} else {
			return FileUtils.SINGLETON.getSending(adapter.getAdapterId(), false);
		}
	}

	/**
	 * Consumes the list from the front; entries that fail to activate are dropped, and the first
	 * one that activates is returned with the rest left in the list. Returns null for a null list
	 * or when none activates.
	 */
	protected FileRepository activateSend(List<FileRepository> fileSends) throws IGateException {
		if (null == fileSends) {
			return null;
		}
		while (!fileSends.isEmpty()) {
			FileRepository fileSendInfo = FileUtils.SINGLETON.activate(fileSends.remove(0).getPk(), true);
			if (null != fileSendInfo) {
				transactionContextBean.setValue("TID", fileSendInfo.getTransactionId());
				transactionContextBean.setValue("SID", fileSendInfo.getInterfaceServiceId());
				return fileSendInfo;
			}
		}
		return null;
	}

	protected FileRepository getFileRepository(AdapterParameter adapterParameter, String fileName, long timeInMillis, boolean isCreatedTime) {
		String fileDate = PatternUtils.dateFormatStandard.format(timeInMillis).substring(0, 8);
		// Milliseconds since local midnight: for 13:45:10.250 this gives 49510 seconds × 1000 +
		// 250 = 49510250. The maximum, 86399999, fits in an int.
		int fileSequence = Instant.ofEpochMilli(timeInMillis).atZone(ZoneId.systemDefault())
						   .toLocalTime().toSecondOfDay() * 1000 + (int) (timeInMillis % 1000);
		FileRepositoryPK pk = new FileRepositoryPK('R', adapter.getAdapterId(), fileDate, fileName, fileSequence);
		FileRepository fileRepository = FileUtils.SINGLETON.getFileRepository(pk);
		// New record: a fresh random TID, the interface id when there is one, a creation time only
		// if asked, status 'A', then saved.
		if (null == fileRepository) {
			transactionContextBean.setValue("TID", UUID.randomUUID().toString());
			fileRepository = new FileRepository();
			fileRepository.setPk(pk);
			if (null != adapterParameter.getInterface()) {
				fileRepository.setInterfaceServiceId(adapterParameter.getInterface().getInterfaceId());
			}
			if (isCreatedTime) {
				fileRepository.setCreateDateTime(PatternUtils.dateFormatConverter.format(timeInMillis));
			}
			fileRepository.setFileStatus('A');
			FileUtils.SINGLETON.saveFileRepository(fileRepository, false);
		} else if (!fileRepository.isReceived()) {
			fileRepository = FileUtils.SINGLETON.activate(pk, true);
			if (null != fileRepository) {
				transactionContextBean.setValue("TID", fileRepository.getTransactionId());
			}
		}
		if (null != fileRepository && !fileRepository.isReceived()) {
			Collection<FileRepository> extracted;
			// Request data that is not a collection is replaced by a new list, so any earlier
			// non-collection request data is lost.
			if (adapterParameter.getRequestData() instanceof Collection) {
				extracted = (Collection<FileRepository>) adapterParameter.getRequestData();
			} else {
				extracted = new LinkedList<FileRepository>();
				adapterParameter.setRequestData(extracted);
			}
			extracted.add(fileRepository);
		}
		return fileRepository;
	}

	protected boolean isOverwrite() {
		// Defaults to false when the connector has no overwrite setting.
		return connector.getProperty(MODE_OVERWRITE, false);
	}

	protected String getControlFileName(String name) {
		// For a setting of "${name}.ctl" and the name "a.txt", this gives "a.txt.ctl". Returns
		// null when no control file is configured.
		String controlFile = connector.getProperty(READABLE_CONTROL, (String) null);
		return null != controlFile ? controlFile.replace(FILE_NAME_VAR, name) : null;
	}
}
