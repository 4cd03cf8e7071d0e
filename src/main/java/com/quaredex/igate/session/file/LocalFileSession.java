/*
 * Moves files between a local directory and repository-managed storage, for a connector that holds
 * no remote connection. Reading scans a directory for regular files that match a wildcard, skips
 * files that are not yet ready, and registers each file through getFileRepository. It then copies
 * the file to the repository's path, runs the read trigger and records status 'D', or 'E' on
 * failure. Writing takes queued entries one at a time from activateSend and copies each into the
 * connector directory unless the overwrite rules refuse it, then creates the control file. Every
 * transfer writes a start and an end log, and any failure rethrows, ending the loop.
 */
package com.quaredex.igate.session.file;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.util.FileUtils;
import com.quaredex.imanager.message.MessageLog;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.WildcardFileFilter;

public class LocalFileSession extends AbstractFileSession {

	public LocalFileSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter) throws Exception {
		super(connector, sessionPool, adapterParameter);
	}
	
	@Override
	protected String identifyRemoteAddress() {
		return "";
	}

	@Override
	protected String identifyId() {
		// Class name plus the hash code in base 36; for example, a hash of 1295 gives "zz".
		return this.getClass().getName() + "@" + Integer.toString(this.hashCode(), 36);
	}

	/**
	 * No resource is held, so close does nothing and isOpen always reports true.
	 */
	@Override
	public void close() throws Exception {
		
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	protected void doReadRequest(AdapterParameter adapterParameter) throws Exception {
		StringBuffer sb = new StringBuffer();
		String directory = connector.getProperty("file.dir", null);
		if (null != directory) {
			sb.append(directory);
			if (!directory.endsWith(File.separator)) {
				sb.append(File.separator);
			}
		}
		// The parameter directory extends the scan path and also serves alone as the prefix of
		// recorded file names. For connector "/data" and parameter "in", the scan reads "/data/in"
		// and the names start with "in/".
		directory = adapterParameter.getValueString("file.dir");
		if (null != directory) {
			sb.append(directory);
			if (!directory.endsWith(File.separator)) {
				directory = directory+File.separator;
			}
		} else {
			directory = "";
		}
		// Without a file name, every file matches.
		String fileName = (null != adapterParameter.getFileName()) ? adapterParameter.getFileName() : "*";
		if (logger.isDebugEnabled()) {
			MessageLog.debug(logger, "DGFL0010", "[DGFL0010] receiving directory [{1}] on the connector {0}",
					new Object[] { getConnector().getId(), sb.toString()+File.separator+fileName });
		}
		// With neither directory set, the current working directory is scanned.
		File path = (0 == sb.length()) ? new File(".") : new File(sb.toString());
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(path.toPath(), entry -> {
			return Files.isRegularFile(entry) && (new WildcardFileFilter(fileName)).accept(path, entry.getFileName().toString());
		})) {
			for (final Path filePath : ds) {
				File file = filePath.toFile();
				// Files that are not ready are skipped in this pass.
				if (!isReadable(file)) {
					continue;
				}
				FileRepository fileRepository = getFileRepository(adapterParameter, directory+filePath.getFileName().toString(), Files.getLastModifiedTime(filePath).toMillis(), true);
				// A null entry is reported as a file already activated on the connector.
				if (null == fileRepository) {
					if (logger.isWarnEnabled()) {
						MessageLog.warn(logger, "EGFL0013", "[EGFL0013] The file {1} was already activated on the connector {0}",
								new Object[] { connector.getId(), directory+filePath.getFileName() });
					}
					continue;
				}
				// Entries already marked as received are not copied again.
				if (!fileRepository.isReceived()) {
					try {
						if (logger.isDebugEnabled()) {
							MessageLog.debug(logger, "DGFL0011", "[DGFL0011] receiving the file {1} on the connector {0}",
									new Object[] { connector.getId(), fileRepository.getPk().getFileName() });
						}
						adapterParameter.setRequestStartTimestamp(new Date());
						FileUtils.SINGLETON.saveFileLog(false, adapterParameter, fileRepository, null);
						try (FileChannel fcin = FileChannel.open(filePath, StandardOpenOption.READ);) {
							// The size is stored before the copy, and transferFrom then copies
							// that many bytes from position 0.
							fileRepository.setFileLength(fcin.size());
							FileUtils.SINGLETON.updateLength(fileRepository);
							try (FileChannel fcout = FileChannel.open((new File(fileRepository.getFilePath())).toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE)) {
								fcout.transferFrom(fcin, 0, fileRepository.getFileLength());
							}
						}
						// Setting the offset to the full length records that the whole file was
						// transferred.
						fileRepository.setFileOffset(fileRepository.getFileLength());
						FileUtils.SINGLETON.updateOffset(fileRepository);
						// The trigger runs before status 'D' is set, so a failing trigger leaves
						// the entry marked 'E'.
						triggerReaded(adapterParameter, file);
						fileRepository.setFileStatus('D');
						FileUtils.SINGLETON.updateStatus(fileRepository, true);
						adapterParameter.setRequestEndTimestamp(new Date());
						FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, null);
					} catch (Throwable th) {
						fileRepository.setFileStatus('E');
						FileUtils.SINGLETON.updateStatus(fileRepository, false);
						adapterParameter.setRequestEndTimestamp(new Date());
						FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, th);
						// Rethrowing ends the scan, so any remaining files are not handled in this
						// call.
						throw th;
					}
				}
			}
		}
	}

	@Override
	protected void doWriteRequest(AdapterParameter adapterParameter, long timeout) throws Exception {
		List<FileRepository> sendFiles = getSendFiles(adapterParameter);
		String root = connector.getProperty("file.dir", ".");
		FileRepository fileRepository;
		// activateSend returns the next queued entry, or null once none are left.
		while (null != (fileRepository = activateSend(sendFiles))) {
			// The service is looked up from the entry, so each log record is tied to that entry's
			// service.
			adapterParameter.setService((Service) MessageBeans.SINGLETON.serviceManager.get(fileRepository.getInterfaceServiceId()));
			adapterParameter.setRequestStartTimestamp(new Date());
			FileUtils.SINGLETON.saveFileLog(false, adapterParameter, fileRepository, null);
			try {
				if (logger.isDebugEnabled()) {
					MessageLog.debug(logger, "DGFL0012", "[DGFL0012] sending the file {1} on the connector {0}",
							new Object[] { connector.getId(), fileRepository.getPk().getFileName() });
				}
				File target = new File(root, fileRepository.getPk().getFileName());
				if (!isOverwrite()) {
					// A negative remote length marks a target that must not be written again
					long localFileLength = fileRepository.getFileLength();
					long remoteFileLength;
					String controlFile = getControlFileName(target.getName());
					// An existing control file means the earlier delivery is still waiting, so the
					// copy is refused. If there is no control file, a target longer than the local
					// file is refused. A target of equal length is refused when no control naming
					// applies. A shorter or missing target, for example 40 or 0 bytes against 100,
					// is replaced.
					if ((null != controlFile) && (new File(target.getParent(), controlFile)).exists()) {
						remoteFileLength = -1L;
					} else {
						remoteFileLength = target.length();
					}
					if (localFileLength < remoteFileLength) {
						remoteFileLength = -1L;
					} else if ((localFileLength == remoteFileLength) && (null == controlFile)) {
						remoteFileLength = -1L;
					}
					if (0L > remoteFileLength) {
						throw new IllegalStateException("Already exists");
					}
				}
				try (FileChannel fcin = FileChannel.open((new File(fileRepository.getFilePath())).toPath(), StandardOpenOption.READ)) {
					target.getParentFile().mkdirs();
					// TRUNCATE_EXISTING makes sure a shorter new file fully replaces any old
					// content.
					try (FileChannel fcout = FileChannel.open(target.toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
						fcout.transferFrom(fcin, 0, fcin.size());
					}
				}
				fileRepository.setFileOffset(fileRepository.getFileLength());
				FileUtils.SINGLETON.updateOffset(fileRepository);
				// The control file is created only after the copy, so it appears once the data is
				// complete.
				triggerWrited(adapterParameter, target);
				fileRepository.setFileStatus('D');
				FileUtils.SINGLETON.updateStatus(fileRepository, true);
				adapterParameter.setRequestEndTimestamp(new Date());
				FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, null);
			} catch (Throwable th) {
				fileRepository.setFileStatus('E');
				FileUtils.SINGLETON.updateStatusWithDeliveryCount(fileRepository);
				adapterParameter.setRequestEndTimestamp(new Date());
				FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, th);
				throw th;
			}
		}
	}
	
	/**
	 * With control naming, a file is ready only once its control file exists. Otherwise,
	 * readable.timestamp gives an age in milliseconds: with 30000, a file becomes ready 30 seconds
	 * after its last change. A value that is not a number makes parseLong throw.
	 */
	protected boolean isReadable(File file) {
		String controlFile = getControlFileName(file.getName());
		if (null != controlFile) {
			return (new File(file.getParent(), controlFile)).exists();
		}
		controlFile = connector.getProperty("readable.timestamp", (String)null);
		if (null != controlFile) {
			return file.lastModified() + Long.parseLong(controlFile) <= System.currentTimeMillis();
		}
		return true;
	}
	
	/**
	 * A trigger such as rename(target) moves the file, with ${name} replaced by its name, and
	 * remove(x) deletes it; the method name is matched without regard to case. Other names, or
	 * text that does not fit the pattern, do nothing. The control file is deleted afterwards
	 * either way.
	 */
	protected void triggerReaded(AdapterParameter param, File file) throws IOException {
		String method = getProperty("trigger.read", param, false, connector);
		if (null != method) {
			// The trigger has the form method(argument)
			Matcher matcher = Pattern.compile("(\\w+)\\s*\\((.*)\\)").matcher(method);
			if (matcher.matches()) {
				if (0 == "rename".compareToIgnoreCase(matcher.group(1))) {
					file.renameTo(new File(matcher.group(2).replace("${name}", file.getName())));
				} else if (0 == "remove".compareToIgnoreCase(matcher.group(1))) {
					file.delete();
				}
			}
		}
		String controlFile = getControlFileName(file.getName());
		if (null != controlFile) {
			(new File(file.getParent(), controlFile)).delete();
		}
	}
	
	/**
	 * Creates an empty control file next to the target; createNewFile leaves an existing one in
	 * place.
	 */
	protected void triggerWrited(AdapterParameter param, File file) throws IOException {
		String controlFileName = getControlFileName(file.getName());
		if (null != controlFileName) {
			File controlFile = new File(file.getParent(), controlFileName);
			controlFile.createNewFile();
		}
	}
}
