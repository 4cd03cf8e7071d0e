/*
 * Opens an FTP control connection, logs in, and moves files in both directions, recording each
 * transfer's progress and status through FileUtils.SINGLETON and FileRepository records. The
 * constructor connects; initialize then logs in, switches to binary mode and remembers the login
 * directory, and only after that can doReadRequest and doWriteRequest run. Reads list a directory,
 * filter entries through isReadable, download with optional resume and then run a configured
 * rename or remove trigger. Writes upload each activated file, resuming from the remote size when
 * allowed, and then store a control file.
 */
package com.quaredex.igate.session.ftp;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.AbstractSessionPool;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.session.file.AbstractFileSession;
import com.quaredex.igate.util.FileUtils;
import com.quaredex.imanager.message.MessageLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP 접속 클래스
 *
 */
public class FtpClientSession extends AbstractFileSession {

	public static final String FTP_CHARSET = "ftp.charset";
	public static final String MODE_PASSIVE = "mode.passive";
	public static final String MODE_UTF8 = "mode.utf8";
	public static final String MODE_LIST = "mode.list";
	public static final String SESSION_TEST_COMMAND = "session.test.command";

	/**
	 * Created by createFTPClient during construction, so a subclass can supply another client
	 * type; every method here shares its connection and current working directory.
	 */
	protected final FTPClient ftpClient;

	/**
	 * Working directory reported right after login; doReadRequest returns here before each listing
	 * so a relative file.dir never stacks on a directory left by an earlier call.
	 */
	private String homeDirectory;

	public FtpClientSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter) throws Exception {
		super(connector, sessionPool, adapterParameter);
		String remoteAddr = connector.getProperty("socket.remote.address", (String) null);
		int remotePort;
		// Without a connector address, the adapter address is used and the connector port property
		// falls back to the adapter port.
		if (null == remoteAddr) {
			remoteAddr = adapterParameter.getRemoteAddr();
			remotePort = connector.getProperty("socket.remote.port", adapterParameter.getRemotePort());
		} else {
			// With a connector address, the adapter port wins only when the pool is not an
			// AbstractSessionPool and that port is positive; otherwise the connector port property
			// is used, defaulting to 21.
			remotePort = false == sessionPool instanceof AbstractSessionPool && null != adapterParameter && 0 < adapterParameter.getRemotePort()
					? adapterParameter.getRemotePort() //
					: connector.getProperty("socket.remote.port", 21);
		}

		if (logger.isDebugEnabled())
			MessageLog.debug(logger, "DGRT0105", //
					"[DGRT0105] Connecting to {1} on the connector {0}", //
					new Object[] { connector.getId(), remoteAddr + ':' + remotePort });

		ftpClient = createFTPClient();
		// Connector timeouts are narrowed to int milliseconds; the data timeout below copies the
		// default timeout.
		ftpClient.setDefaultTimeout((int) connector.getResponseTimeout());
		ftpClient.setConnectTimeout((int) connector.getConnectTimeout());
		ftpClient.setControlEncoding(connector.getProperty(FTP_CHARSET, "ISO-8859-1"));

		ftpClient.setDataTimeout(ftpClient.getDefaultTimeout());
		// The local address set here is also passed to connect below as the bind address, and a
		// local port of 0 leaves the port choice to the system.
		ftpClient.setPassiveLocalIPAddress(connector.getProperty("socket.local.address", IGateInstance.getInstance().getInstanceAddress()));

		// UTF-8 Auto detect
		ftpClient.setAutodetectUTF8(connector.getProperty(MODE_UTF8, true));

		ftpClient.connect(remoteAddr, remotePort, ftpClient.getPassiveLocalIPAddress(), connector.getProperty("socket.local.port", 0));
		// A connected socket with a non-2xx greeting is closed before throwing, so no half-open
		// client remains.
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			ftpClient.disconnect();
			throw new ConnectException("Error on connecting to " + remoteAddr + ':' + remotePort);
		}
	}

	@Override
	public void initialize(AdapterParameter adapterParameter) throws Exception {
		super.initialize(adapterParameter);

		String userId = null, userPswd = null;
		// Credentials come from the adapter parameter first; the connector's pair is used only
		// when no adapter user id is present, so the password always comes from the same source as
		// the id.
		if (null != adapterParameter) {
			userId = adapterParameter.getValueString("user.id");
			userPswd = adapterParameter.getValueString("user.password");
		}
		if (null == userId) {
			userId = connector.getProperty("user.id", (String) null);
			userPswd = connector.getProperty("user.password", (String) null);
		}

		if (!ftpClient.login(userId, userPswd)) {

			ftpClient.disconnect();
			throw new IGateConnectorException(connector, adapter, "EGFL0020", //
					"[EGFL0020] Fail to login on the connector {0}", //
					new Object[] { connector.getId() });
		}

		// Binary type keeps local byte counts equal to the remote sizes that the transfer checks
		// compare against.
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

		homeDirectory = ftpClient.printWorkingDirectory();

		// Passive mode is a client-side setting that takes effect on later data connections, so it
		// can be set after login.
		if (connector.getProperty(MODE_PASSIVE, false))
			ftpClient.enterLocalPassiveMode();
	}

	@Override
	protected String identifyRemoteAddress() {
		return ftpClient.getRemoteAddress().getHostAddress();
	}

	@Override
	protected String identifyId() {
		// Remote address, remote port and local port together identify this control connection.
		return getRemoteAddr() + ':' + ftpClient.getRemotePort() + '@' + ftpClient.getLocalPort();
	}

	@Override
	public boolean isOpen() {
		return ftpClient.isConnected();
	}

	@Override
	public boolean check(AbstractPooledSession.CheckMode checkMode, long timeout, long interval) throws IGateConnectorException {
		switch (checkMode) {
		// The initial check only marks the session and reports false.
		case Initial:
			setChecked(checkMode);

			return false;

		case System:
			try {
				// The session.test.command property picks the probe: NOOP succeeds only on a
				// positive reply, while PWD succeeds unless it throws.
				String cmd = connector.getProperty(SESSION_TEST_COMMAND, "NOOP");
				switch (cmd) {
				case "NOOP":
					if (ftpClient.sendNoOp()) {
						setChecked(checkMode);

						return true;
					}

					return false;

				case "PWD":
					ftpClient.printWorkingDirectory();

					break;

				default:
					throw new Exception("Unknown command : " + cmd);
				}

				setChecked(checkMode);

				return true;

			} catch (IOException ex) {
				// I/O failures become a connector exception, while other failures, such as an
				// unknown command, are only logged and end in false.
				throw new IGateConnectorException(connector, adapter, ex, "EGRT0099", //
						"[EGRT0099] Fail to check the session {1} of the connector {0} : {2}", //
						new Object[] { connector.getId(), getId(), ex.getMessage() });
			} catch (Exception ex) {
				if (logger.isWarnEnabled()) 
					logger.warn(ex.getMessage(), ex);

				break;
			}

		default:
			break;
		}

		return false;
	}

	@Override
	public void close() throws Exception {
		// QUIT is attempted only while connected, but disconnect runs regardless; failures in
		// either step are logged and not thrown, so close always completes.
		if (ftpClient.isConnected()) {
			try {
				ftpClient.quit();
			} catch (Throwable ex) {
				if (logger.isWarnEnabled()) 
					logger.warn(ex.getMessage(), ex);
			}
		}

		try {
			ftpClient.disconnect();
		} catch (Throwable ex) {
			if (logger.isWarnEnabled()) 
				logger.warn(ex.getMessage(), ex);
		}
	}

	@Override
	protected void doReadRequest(AdapterParameter adapterParameter) throws Exception {
		StringBuffer dirName = new StringBuffer();

		// The connector's file.dir comes first and the adapter's file.dir is appended after it,
		// forming one path relative to the home directory.
		String strVal = connector.getProperty("file.dir", null);
		if (null != strVal) {
			dirName.append(strVal);
			if (!strVal.endsWith("/"))
				dirName.append("/");
		}

		// strVal keeps only the adapter's directory with a trailing slash, or an empty string, and
		// prefixes each file name in the repository key.
		strVal = adapterParameter.getValueString("file.dir");
		if (null != strVal) {
			dirName.append(strVal);
			if (!strVal.endsWith("/"))
				strVal += "/";
		} else
			strVal = "";

		// Returning home first makes each call start from the same place.
		changeWorkingDirectory(homeDirectory, false, null);
		if (0 != dirName.length()) {
			changeWorkingDirectory(dirName.toString(), false, null);
		}

		// Without a file name the listing pattern is "*".
		String fileName = StringUtils.defaultString(adapterParameter.getFileName(), "*");

		if (logger.isDebugEnabled())
			try {
				MessageLog.debug(logger, "DGFL0010", //
						"[DGFL0010] receiving directory [{1}] on the connector {0}", //
						new Object[] { getConnector().getId(), ftpClient.printWorkingDirectory() + '/' + fileName });
			} catch (Throwable t) {
				if (logger.isWarnEnabled()) 
					logger.warn(t.getMessage(), t);
			}

		// Directories, files whose control file is absent and files still too recent are skipped
		// by isReadable.
		for (FTPFile file : listFiles(fileName)) {
			if (!isReadable(file))
				continue;

			// A null repository is logged as a file already activated, and a repository already
			// received is not downloaded again.
			FileRepository fileRepository = getFileRepository(adapterParameter, strVal + file.getName(), //
					file.getTimestamp().getTimeInMillis(), false);
			if (null == fileRepository) {
				if (logger.isWarnEnabled()) 
					MessageLog.warn(logger, "EGFL0013", //
							"[EGFL0013] The file {1} was already activated on the connector {0}", //
							new Object[] { connector.getId(), strVal + file.getName() });
				continue;
			}

			if (fileRepository.isReceived())
				continue;

			try {
				if (logger.isDebugEnabled())
					MessageLog.debug(logger, "DGFL0011", //
							"[DGFL0011] receiving the file {1} on the connector {0}", //
							new Object[] { connector.getId(), fileRepository.getPk().getFileName() });

				adapterParameter.setRequestStartTimestamp(new Date());
				FileUtils.SINGLETON.saveFileLog(false, adapterParameter, fileRepository, null);

				// The remote size is recorded before the transfer so completion can be checked
				// against it.
				fileRepository.setFileLength(file.getSize());
				FileUtils.SINGLETON.updateLength(fileRepository);

				// In continue mode the local file opens for append, so its position is the number
				// of bytes already held; a 300-byte partial file sends REST 300 and resumes there,
				// while without continue mode the file is truncated and the offset is 0.
				try (FileOutputStream fos = new FileOutputStream(fileRepository.getFilePath(), isContinue())) {
					long offset = fos.getChannel().position();
					ftpClient.setRestartOffset(offset);

					if (!ftpClient.retrieveFile(file.getName(), fos))
						throw new Exception("Fail on retrieveFile : " + ftpClient.getReplyString());

					// After the transfer the stream position equals the total local bytes.
					fileRepository.setFileOffset(fos.getChannel().position());
				}

				FileUtils.SINGLETON.updateOffset(fileRepository);

				// A short download, such as 900 of 1000 bytes, is treated as a failure so the file
				// is not marked done.
				if (fileRepository.getFileLength() != fileRepository.getFileOffset()) {
					throw new Exception("Fail on retrieveFile");
				}

				// The read trigger runs only after the full length is confirmed, before the status
				// becomes 'D'.
				triggerReaded(adapterParameter, file);

				fileRepository.setFileStatus('D');
				FileUtils.SINGLETON.updateStatus(fileRepository, true);

				adapterParameter.setRequestEndTimestamp(new Date());
				FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, null);
			}

			catch (Throwable t) {
				// Any failure marks the file 'E', logs the error and rethrows, which stops
				// processing of the remaining listed files.
				fileRepository.setFileStatus('E');
				FileUtils.SINGLETON.updateStatus(fileRepository, false);

				adapterParameter.setRequestEndTimestamp(new Date());
				FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, t);

				throw t;
			}
		}
	}

	@Override
	protected void doWriteRequest(AdapterParameter adapterParameter, long responseTimeout) throws Exception {
		List<FileRepository> fileRepositories = getSendFiles(adapterParameter);

		String strVal = connector.getProperty("file.dir", (String) null);
		if (null == strVal || '/' != strVal.charAt(0))
			strVal = ftpClient.printWorkingDirectory() + '/' + StringUtils.defaultString(strVal);

		loop: while (true) {
			// activateSend yields one file at a time until it returns null.
			FileRepository fileRepository = activateSend(fileRepositories);
			if (null == fileRepository)
				break;

			adapterParameter.setService((Service) MessageBeans.SINGLETON.serviceManager.get(fileRepository.getInterfaceServiceId()));

			adapterParameter.setRequestStartTimestamp(new Date());
			FileUtils.SINGLETON.saveFileLog(false, adapterParameter, fileRepository, null);
			try {
				if (logger.isDebugEnabled())
					MessageLog.debug(logger, "DGFL0012", //
							"[DGFL0012] sending the file {1} on the connector {0}", //
							new Object[] { connector.getId(), fileRepository.getPk().getFileName() });

				String remoteFileName = fileRepository.getPk().getFileName(), remoteDir;

				// strip leading slashes; the path is resolved from the root directory
				int idx = 0;
				for (char ch : remoteFileName.toCharArray()) {
					if ('/' != ch)
						break;

					idx += 1;
				}

				remoteFileName = remoteFileName.substring(idx);

				// Starting from the root makes the stripped name resolve as an absolute path, and
				// its directory part is created as needed with the directory.permission value.
				changeWorkingDirectory("/", false, null);

				if (0 <= (idx = remoteFileName.lastIndexOf('/'))) {
					remoteDir = remoteFileName.substring(0, idx + 1);
					changeWorkingDirectory(remoteDir, true, //
							getProperty("directory.permission", adapterParameter, true, connector));

					remoteFileName = remoteFileName.substring(idx + 1);
				}

				long localFileSize = fileRepository.getFileLength(), remoteFileSize;

				if (!isOverwrite()) {
					remoteFileSize = getRemoteFileLength(adapterParameter, remoteFileName);
					// A remote file larger than the local one, or an equal-size file when
					// getControlFileName gives null, counts as already delivered and fails;
					// getRemoteFileLength also gives -1 when the control file already exists.
					// Local 1000 against remote 400 goes on to upload, and local 1000 against
					// remote 1000 with a control file name skips the upload and only completes the
					// control file.
					if (localFileSize < remoteFileSize //
							|| localFileSize == remoteFileSize //
							&& null == getControlFileName(remoteFileName))
						remoteFileSize = -1L;

					if (0L > remoteFileSize)
						throw new IllegalStateException("Already exists");
				} else {
					// Overwrite mode treats the remote side as empty and always uploads from the
					// start.
					remoteFileSize = 0L;
				}

				if (remoteFileSize < localFileSize) {
					try (FileInputStream fis = new FileInputStream(fileRepository.getFilePath())) {
						// Resuming skips the bytes already on the server and issues REST at that
						// offset; without continue support the whole file is sent again from byte
						// 0.
						if (0L < remoteFileSize && isContinue()) {
							fis.skip(remoteFileSize);
							ftpClient.setRestartOffset(remoteFileSize);
						}

						// The stored offset marks where this upload attempt begins.
						fileRepository.setFileOffset(fis.getChannel().position());
						FileUtils.SINGLETON.updateOffset(fileRepository);

						if (!ftpClient.storeFile(remoteFileName, fis))
							throw new Exception("Fail on storeFile : " + ftpClient.getReplyString());
					}
				}

				// The final offset is re-read from the server listing, so a partial or missing
				// remote file fails the size comparison below.
				fileRepository.setFileOffset(getRemoteFileLength(remoteFileName));
				FileUtils.SINGLETON.updateOffset(fileRepository);

				if (fileRepository.getFileLength() != fileRepository.getFileOffset())
					throw new Exception("Fail on storeFile");

				FileUtils.SINGLETON.updateOffset(fileRepository);
				// The control file is written only after the sizes match, signalling a complete
				// upload.
				triggerWrited(adapterParameter, remoteFileName);

				fileRepository.setFileStatus('D');
				FileUtils.SINGLETON.updateStatus(fileRepository, true);

				adapterParameter.setRequestEndTimestamp(new Date());
				FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, null);
			}

			catch (Throwable t) {
				// Failures here also update the delivery count before the error is rethrown.
				fileRepository.setFileStatus('E');
				FileUtils.SINGLETON.updateStatusWithDeliveryCount(fileRepository);

				adapterParameter.setRequestEndTimestamp(new Date());
				FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, t);

				throw t;
			}

		}
	}

	protected FTPClient createFTPClient() {
		return new FTPClient();
	}

	/**
	 * An empty path, or one the server accepts directly, returns at once; otherwise, only when
	 * create is true, the path is walked one segment at a time from the root or the current
	 * directory.
	 */
	protected void changeWorkingDirectory(String pathName, boolean create, String permission) throws IGateConnectorException {
		if (StringUtils.isEmpty(pathName) || changeWorkingDirectory(pathName))
			return;

		if (!create)
			throw new IGateConnectorException(connector, adapter, "EGFL0021", //
					"[EGFL0021] Fail to change directory {1} on the connector {0}", //
					new Object[] { connector.getId(), pathName });

		boolean isAbsolute = '/' == pathName.charAt(0);
		if (isAbsolute && !changeWorkingDirectory("/"))
			throw new IGateConnectorException(connector, adapter, "EGFL0021", //
					"[EGFL0021] Fail to change directory {1} on the connector {0}", //
					new Object[] { connector.getId(), pathName });

		Path nodes = (new File(pathName)).toPath();

		// Each missing segment is made, optionally given a SITE CHMOD, and then entered on the
		// next pass; for "a/b", an existing a is entered, and a missing b is created and then
		// entered.
		for (int i = 0, j = nodes.getNameCount(); j > i; i++) {
			String node = nodes.getName(i).toString();

			if (changeWorkingDirectory(node))
				continue;

			try {
				if (!ftpClient.makeDirectory(node))
					throw new Exception("makeDirectory");

			} catch (Throwable t) {
				// The error message rebuilds the path up to the failing segment.
				StringBuffer dirName = new StringBuffer();
				if (isAbsolute)
					dirName.append('/');

				for (int k = 0; i > k; k++) {
					dirName.append(nodes.getName(k).toString()).append(File.separator);
				}
				dirName.append(node);

				throw new IGateConnectorException(connector, adapter, t, "EGFL0022", //
						"[EGFL0022] Fail to create directory {1} on the connector {0}", //
						new Object[] { connector.getId(), dirName.toString() });
			}

			if (null != permission) {
				try {
					ftpClient.sendSiteCommand("CHMOD " + permission + ' ' + node);
				} catch (Throwable t) {
					if (logger.isWarnEnabled()) 
						logger.warn(t.getMessage(), t);
				}
			}

			// retry entering the directory just created
			i -= 1;
		}
	}

	/**
	 * Server refusals and I/O errors both yield false, with I/O errors logged.
	 */
	protected boolean changeWorkingDirectory(String pathName) {
		try {
			return ftpClient.changeWorkingDirectory(pathName);

		} catch (IOException ex) {
			if (logger.isWarnEnabled()) 
				logger.warn(ex.getMessage(), ex);
		}

		return false;
	}

	protected FTPFile[] listFiles(String pathname) throws IOException {
		// The mode.list property selects the listing parser key; when it is null the library picks
		// a parser from the server's system type.
		return ftpClient.initiateListParsing(connector.getProperty(MODE_LIST, (String) null), pathname).getFiles();
	}

	protected boolean isReadable(FTPFile file) throws IOException {
		if (file.isDirectory())
			return false;

		// When a control file name applies, the file is readable only if that control file is
		// listed.
		String pathname = getControlFileName(file.getName());
		if (null != pathname)
			return 0 < listFiles(pathname).length;

		pathname = connector.getProperty("readable.timestamp", (String) null);
		// readable.timestamp is a delay in milliseconds after the file's timestamp; with 60000, a
		// file stamped 10:00:00 becomes readable at 10:01:00.
		if (null != pathname)
			return file.getTimestamp().getTimeInMillis() + Long.parseLong(pathname) <= System.currentTimeMillis();

		return true;
	}

	protected boolean isContinue() {
		try {
			// Resume needs both the mode.continue property (default true) and a REST STREAM entry
			// in the server's FEAT reply; a failed feature query counts as no resume.
			return connector.getProperty("mode.continue", true) && ftpClient.hasFeature("REST STREAM");
		} catch (IOException ex) {
			if (logger.isWarnEnabled()) 
				logger.warn(ex.getMessage(), ex);
		}
		return false;
	}

	protected void triggerReaded(AdapterParameter adapterParameter, FTPFile file) throws Exception {
		// The trigger.read value has the form name(argument): rename(done/${name}) moves the file,
		// resolving a relative target against the working directory, and remove(...) deletes it
		// while ignoring the argument; any other form does nothing.
		String pathname = getProperty("trigger.read", adapterParameter, false, connector);
		if (null != pathname) {
			Matcher matcher = Pattern.compile("(\\w+)\\s*\\((.*)\\)").matcher(pathname);
			if (matcher.matches()) {
				if (0 == "rename".compareToIgnoreCase(matcher.group(1))) {
					pathname = matcher.group(2).replace("${name}", file.getName());
					if ('/' != pathname.charAt(0))
						pathname = new File(ftpClient.printWorkingDirectory(), pathname).getPath();

					if (!ftpClient.rename(new File(ftpClient.printWorkingDirectory(), file.getName()).getPath(), pathname))
						throw new Exception("Fail on rename : " + pathname);
				}

				else if (0 == "remove".compareToIgnoreCase(matcher.group(1))) {
					ftpClient.deleteFile(file.getName());
				}
			}
		}

		// The control file, if one applies, is deleted after the trigger.
		pathname = getControlFileName(file.getName());
		if (null != pathname)
			ftpClient.deleteFile(pathname);
	}

	protected long getRemoteFileLength(AdapterParameter adapterParameter, String remoteFileName) {
		// Returns -1 when the control file is already on the server, otherwise the listed size,
		// with a failed listing treated as 0.
		String pathname = getControlFileName(remoteFileName);
		if (null != pathname) {
			try {
				if (1 <= listFiles(pathname).length)
					return -1L;
			} catch (IOException ex) {
			}
		}
		try {
			return getRemoteFileLength(remoteFileName);
		} catch (IOException ex) {
			return 0L;
		}
	}

	protected long getRemoteFileLength(String remoteFileName) throws IOException {
		FTPFile[] files = listFiles(remoteFileName);
		// An empty listing means the file is absent and yields 0; otherwise the first entry's size
		// is used.
		return 0 >= files.length ? 0L : files[0].getSize();
	}

	protected void triggerWrited(AdapterParameter adapterParameter, String remoteFile) throws IOException {
		// A zero-byte control file is stored after a completed upload when a control file name
		// applies.
		String pathname = getControlFileName(remoteFile);
		if (null != pathname) {

			if (!ftpClient.storeFile(pathname, new ByteArrayInputStream(new byte[] {})))
				throw new IOException("Fail on storeFile : " + ftpClient.getReplyString());
		}
	}
}
