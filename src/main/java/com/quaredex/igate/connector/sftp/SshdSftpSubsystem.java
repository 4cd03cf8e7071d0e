/*
 * Maps SFTP operations onto the gateway's file repository and records each transfer as a
 * FileRepository entry with a file log. doOpen resolves the client path, then activates an
 * existing entry or creates a new one. It then opens the entry's real file on disk and stores an
 * AdapterParameter under the returned handle. An event listener uses that map to move the stored
 * offset forward during reads and writes, and to mark the entry done ('D') on close. An exit
 * callback marks any transfer still active as failed ('E'). The resolveMode field tells
 * resolveFile whether the base class is opening a real file, making a directory, or doing anything
 * else.
 */
package com.quaredex.igate.connector.sftp;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.socket.ServerSocketConnector;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.MetaManager;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceRecognize;
import com.quaredex.igate.repository.meta.RecognizePK;
import com.quaredex.igate.session.file.FileRepositoryFileSystem;
import com.quaredex.igate.session.file.FileRepositoryFileSystemProvider;
import com.quaredex.igate.session.file.FileRepositoryPath;
import com.quaredex.igate.session.sftp.SshdSession;
import com.quaredex.igate.util.FileUtils;
import com.quaredex.imanager.message.MessageGenerator;
import com.quaredex.imanager.message.MessageLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.AbstractSftpEventListenerAdapter;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemConfigurator;

public class SshdSftpSubsystem extends SftpSubsystem {
	private enum ResolveMode {
		Open, Make, Etc
	};

	protected final MetaManager<RecognizePK, InterfaceRecognize> interfaceRecognizeManager;
	protected final TransactionContextBean transactionContextBean;
	protected final FileRepositoryFileSystem fileSystem;

	/**
	 * Switched to Open or Make only for the length of one base-class call, and always set back to
	 * Etc in a finally block.
	 */
	private ResolveMode resolveMode = ResolveMode.Etc;

	/**
	 * Maps SFTP handle strings to their transfer parameters. doOpen adds an entry only after an
	 * open succeeds, and closing removes it. It is a plain HashMap, so the listener and the exit
	 * callback read it without locking.
	 */
	private final Map<String, AdapterParameter> adapterParameterMap = new HashMap<String, AdapterParameter>();

	@SuppressWarnings("unchecked")
	public SshdSftpSubsystem(final ChannelSession channel, final SftpSubsystemConfigurator configurator,
			final FileRepositoryFileSystem fileRepositoryFileSystem) {
		super(channel, configurator);

		// Taken from the application context by bean name; findInterface uses it to look up
		// interfaces.
		interfaceRecognizeManager = (MetaManager<RecognizePK, InterfaceRecognize>) Context.getApplicationContext()
				.getBean("interfaceRecognize");
		transactionContextBean = TransactionContextBean.getInstance();

		fileSystem = fileRepositoryFileSystem;

		addSftpEventListener(new AbstractSftpEventListenerAdapter() {
			@Override
			public void read(final ServerSession session, final String remoteHandle, final FileHandle localHandle,
					final long offset, final byte[] data, final int dataOffset, final int dataLen, final int readLen,
					final Throwable thrown) throws IOException {
				super.read(session, remoteHandle, localHandle, offset, data, dataOffset, dataLen, readLen, thrown);

				// A failed read must not move the stored offset forward.
				if (null != thrown) {
					return;
				}

				final AdapterParameter adapterParameter = adapterParameterMap.get(remoteHandle);
				final FileRepository fileRepository = null != adapterParameter ? (FileRepository) adapterParameter
						.getRequestData() : null;

				// Only mode 'R' entries are tracked. The offset is set to the absolute end of this
				// read: a read at offset 4096 that returns 1024 bytes stores 5120.
				if ((null != fileRepository) && ('R' == fileRepository.getPk().getFileMode())) {
					fileRepository.setFileOffset(offset + readLen);

					final Timestamp timestamp = fileRepository.getLastDeliveryTimestamp();
					// A missing timestamp counts as 0, so the first read always saves the offset.
					final long updated = null != timestamp ? timestamp.getTime() : 0L;
					final long current = System.currentTimeMillis();

					// Offsets are saved at most about once a second. If the last save was at
					// 10,000 ms, a read at 10,600 ms only updates memory, and a read at 11,000 ms
					// saves and resets the timestamp.
					if (1000L <= (current - updated)) {
						FileUtils.SINGLETON.updateOffset(fileRepository);
						fileRepository.setLastDeliveryTimestamp(new Timestamp(current));
					}
				}
			}

			@Override
			public void written(final ServerSession session, final String remoteHandle, final FileHandle localHandle,
					final long offset, final byte[] data, final int dataOffset, final int dataLen, final Throwable thrown)
							throws IOException {
				super.written(session, remoteHandle, localHandle, offset, data, dataOffset, dataLen, thrown);

				if (null != thrown) {
					return;
				}

				final AdapterParameter adapterParameter = adapterParameterMap.get(remoteHandle);
				final FileRepository fileRepository = null != adapterParameter ? (FileRepository) adapterParameter
						.getRequestData() : null;

				if ((null != fileRepository) && ('R' == fileRepository.getPk().getFileMode())) {
					// Unlike read, this adds dataLen to the running offset and ignores the offset
					// argument: two 32768-byte writes give 65536.
					fileRepository.setFileOffset(fileRepository.getFileOffset() + dataLen);

					final Timestamp timestamp = fileRepository.getLastDeliveryTimestamp();
					final long updated = null != timestamp ? timestamp.getTime() : 0L;
					final long current = System.currentTimeMillis();

					if (1000L <= (current - updated)) {
						FileUtils.SINGLETON.updateOffset(fileRepository);
						fileRepository.setLastDeliveryTimestamp(new Timestamp(current));
					}
				}
			}

			@Override
			public void closing(final ServerSession session, final String remoteHandle, final Handle localHandle)
					throws IOException {
				try {
					final AdapterParameter adapterParameter = adapterParameterMap.get(remoteHandle);
					final FileRepository fileRepository = null != adapterParameter ? (FileRepository) adapterParameter
							.getRequestData() : null;

					// Handles with no registered transfer skip all repository work.
					if (null != fileRepository) {
						switch (fileRepository.getPk().getFileMode()) {
						case 'R':
							// For 'R', the final length is the real size of the file on disk. The
							// offset is then set to that length, and the entry is marked 'D'
							// before the closing file log is saved.
							if ('A' == fileRepository.getFileStatus()) {
								fileRepository.setFileLength(new File(fileRepository.getFilePath()).length());
								FileUtils.SINGLETON.updateLength(fileRepository);

								fileRepository.setFileOffset(fileRepository.getFileLength());
								FileUtils.SINGLETON.updateOffset(fileRepository);

								fileRepository.setFileStatus('D');
								FileUtils.SINGLETON.updateStatus(fileRepository, true);

								adapterParameter.setRequestEndTimestamp(new Date());

								FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, null);
							}
							break;
						case 'S':
							// For 'S', the stored length is kept and only the offset, the status
							// and the log are finished.
							if ('A' == fileRepository.getFileStatus()) {
								fileRepository.setFileOffset(fileRepository.getFileLength());
								FileUtils.SINGLETON.updateOffset(fileRepository);

								fileRepository.setFileStatus('D');
								FileUtils.SINGLETON.updateStatus(fileRepository, true);

								adapterParameter.setRequestEndTimestamp(new Date());

								FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, null);
							}
							break;
						default:
							break;
						}

						// The entry is removed whatever the mode and status, so a later exit will
						// not mark it failed.
						adapterParameterMap.remove(remoteHandle);
					}
				} finally {
					// The base close always runs, even if the repository updates throw, so the
					// handle is still released.
					super.closing(session, remoteHandle, localHandle);
				}
			}
		});
	}

	@Override
	public void start(final ChannelSession channel, final Environment env) throws IOException {
		// The current callback is captured before it is replaced, so the wrapper hands off to it
		// rather than to itself.
		final ExitCallback origianlCallback = callback;

		setExitCallback(new ExitCallback() {
			@Override
			public void onExit(final int exitValue, final String exitMessage, final boolean closeImmediately) {
				try {
					final Exception exception = new Exception(
								MessageGenerator.getMessage("WGSO0016",
										"[WGSO0016] The socket of the session {1} on the connector {0} is closed",
										new Object[]{((FileRepositoryFileSystemProvider)fileSystem.provider())
												.getConnector().getId(), ((SshdSession.SshdIoSession)
														getServerSession().getIoSession()).getIGateSession()
														.getId()}));

					// Only transfers still open when the session ends are in the map. Each one in
					// mode 'R' or 'S' that is still 'A' gets its last offset saved and is then
					// failed with the socket-closed exception.
					for (final AdapterParameter adapterParameter : adapterParameterMap.values()) {
						final FileRepository fileRepository = null != adapterParameter ? (FileRepository) adapterParameter
								.getRequestData() : null;

						switch (fileRepository.getPk().getFileMode()) {
						case 'R':
						case 'S':
							if ('A' == fileRepository.getFileStatus()) {
								FileUtils.SINGLETON.updateOffset(fileRepository);

								endFailed(adapterParameter, fileRepository, exception);
							}
							break;
						default:
							break;
						}
					}
				} finally {
					// The original exit handling runs even if failing the transfers throws.
					origianlCallback.onExit(exitValue, exitMessage, closeImmediately);
				}
			}
		});

		super.start(channel, env);
	}

	@Override
	protected String doOpen(final int id, final String path, final int pflags, final int access, final Map<String, Object> attrs)
			throws IOException {
		// Each open starts a transfer's transaction context on the subsystem's own thread.
		transactionContextBean.initVariables();

		// The connector comes from the file system's provider, which the factory bound to this
		// connector.
		final ServerSocketConnector connector = ((FileRepositoryFileSystemProvider)fileSystem.provider()).getConnector();
		final Log logger = connector.getLogger();
		// access bit 0x2: write data requested
		final boolean isWrite = 2 == (access & 2);
		final FileRepositoryPath fileRepositoryPath = resolveFileRepositoryPath(path);
		// Write opens look up the entry for writing. If none exists, a key is generated first only
		// to test whether the path may be written; a null key means the path is refused.
		FileRepository fileRepository = fileRepositoryPath.findFileRepository(isWrite);

		if (isWrite) {
			if (null == fileRepository) {
				final FileRepositoryPK pk = fileRepositoryPath.generateFileRepositoryPK(isWrite);

				if (null == pk) {
					throw new AccessDeniedException(fileRepositoryPath.toString());
				}

				fileRepository = createFileRepository(fileRepositoryPath);
			}
			else {
				// A file that has already been received is read-only to this client.
				if (fileRepository.isReceived()) {
					throw new AccessDeniedException(fileRepositoryPath.toString(), null, "Read Only");
				}

				// activate returns null when another open already holds the entry, which refuses a
				// second writer.
				fileRepository = FileUtils.SINGLETON.activate(fileRepository.getPk(), true);

				if (null == fileRepository) {
					if (logger.isWarnEnabled()) {
						MessageLog.warn(logger, "EGFL0013", "[EGFL0013] The file {1} was already activated on the"
								+ " connector {0}", new Object[]{connector.getId(), fileRepositoryPath.toString()});
					}

					throw new AccessDeniedException(fileRepositoryPath.toString(), null, "Already actived");
				}

				transactionContextBean.setValue("TID", fileRepository.getTransactionId());
			}

			transactionContextBean.setValue("IID", fileRepository.getInterfaceServiceId());

			if (logger.isDebugEnabled()) {
				MessageLog.debug(logger, "DGFL0011", "[DGFL0011] receiving the file {1} on the connector {0}"
						, new Object[]{connector.getId(), fileRepository.getPk().getFileName()});
			}

			// The stored length is reset to zero and saved before any data arrives.
			fileRepository.setFileLength(0L);

			FileUtils.SINGLETON.updateLength(fileRepository);

			try {
				// access bit 0x4: append data requested
				fileRepository.setFileOffset(4 != (access & 4) ? new File(fileRepository.getFilePath()).length()
						: 0L);
			} finally {
				fileRepository.setFileOffset(0L);
			}
		}
		else {
			// Read opens need an existing entry, and an entry that is already active is refused
			// the same way as for writes.
			if (null == fileRepository) {
				throw new NoSuchFileException(fileRepositoryPath.toString());
			}

			fileRepository = FileUtils.SINGLETON.activate(fileRepository.getPk(), true);

			if (null == fileRepository) {
				throw new AccessDeniedException(fileRepositoryPath.toString(), null, "Already actived");
			}

			transactionContextBean.setValue("TID", fileRepository.getTransactionId());
			transactionContextBean.setValue("SID", fileRepository.getInterfaceServiceId());

			if (logger.isDebugEnabled()) {
				MessageLog.debug(logger, "DGFL0012", "[DGFL0012] sending the file {1} on the connector {0}"
						, new Object[]{connector.getId(), fileRepository.getPk().getFileName()});
			}
		}

		// The session's IO session is expected to be an SshdIoSession, which carries the gateway
		// session and adapter that go into this transfer's parameters.
		final SshdSession.SshdIoSession sshdIoSession = (SshdSession.SshdIoSession)getServerSession().getIoSession();
		final SshdSession sshdSession = sshdIoSession.getIGateSession();
		final AdapterParameter adapterParameter = new AdapterParameter();

		adapterParameter.setAdapter(sshdIoSession.getAdapter());
		adapterParameter.setAdapterId(sshdIoSession.getAdapter().getAdapterId());
		adapterParameter.setConnector(sshdSession.getConnector());
		adapterParameter.setSession(sshdSession);
		adapterParameter.setSessionId(sshdSession.getId());
		adapterParameter.setRemoteAddr(sshdSession.getRemoteAddr());
		adapterParameter.setRequestData(fileRepository);
		adapterParameter.setRequestStartTimestamp(new Date());

		// false marks this as the opening log entry. The closing entry is written later with true
		// by closing, endFailed or the exit callback.
		FileUtils.SINGLETON.saveFileLog(false, adapterParameter, fileRepository, null);

		// In Open mode resolveFile returns a plain Path, so the base class opens the entry's real
		// file path and not a repository path.
		resolveMode = ResolveMode.Open;

		try {
			final String handle = super.doOpen(id, fileRepository.getFilePath(), pflags, access, attrs);

			// The handle is registered only after a successful open. If the open throws, the entry
			// is marked 'E' and the file log saved above is closed with the exception.
			adapterParameterMap.put(handle, adapterParameter);

			return handle;
		} catch (final IOException | RuntimeException e) {
			endFailed(adapterParameter, fileRepository, e);

			throw e;
		} finally {
			// Resetting to Etc here keeps a failed open from leaving later operations resolving
			// plain paths.
			resolveMode = ResolveMode.Etc;
		}
	}

	/**
	 * Marks the entry 'E' and closes its file log with the exception.
	 */
	private static void endFailed(final AdapterParameter adapterParameter, final FileRepository fileRepository, final Exception exception) {
		fileRepository.setFileStatus('E');

		// Sending ('S') entries update their status together with their delivery count; all other
		// modes update the status alone.
		if ('S' == fileRepository.getPk().getFileMode()) {
			FileUtils.SINGLETON.updateStatusWithDeliveryCount(fileRepository);
		}
		else {
			FileUtils.SINGLETON.updateStatus(fileRepository, true);
		}

		adapterParameter.setRequestEndTimestamp(new Date());

		FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, exception);
	}

	@Override
	protected void doMakeDirectory(final int id, final String path, final Map<String, ?> attrs, final boolean followLinks)
			throws IOException {
		// Make mode makes resolveFile mark the path as a directory to create.
		resolveMode = ResolveMode.Make;

		try {
			super.doMakeDirectory(id, path, attrs, followLinks);
		} finally {
			resolveMode = ResolveMode.Etc;
		}
	}

	@Override
	protected void doRemove(final int id, final Path p, final boolean isDirectory) throws IOException {
		final ServerSocketConnector connector = ((FileRepositoryFileSystemProvider)fileSystem.provider()).getConnector();
		// The connector property "fileRepository.mode" defaults to "both". Only "both" and "write"
		// allow removal; any other value refuses every remove.
		final String fileRepositoryMode = connector.getProperty("fileRepository.mode", "both");

		switch (fileRepositoryMode) {
		case "both":
		case "write":
			// A file can be removed only if it has a repository entry that has not been received
			// yet. Directories go straight to the base class.
			if (!isDirectory) {
				final FileRepositoryPath fileRepositoryPath = (FileRepositoryPath)p;
				final FileRepository fileRepository = fileRepositoryPath.findFileRepository(true);

				if ((null == fileRepository) || fileRepository.isReceived()) {
					throw new AccessDeniedException(fileRepositoryPath.toString(), null, "Read Only");
				}
			}
			super.doRemove(id, p, isDirectory);
			break;
		default:
			throw new AccessDeniedException(p.toString(), null, "Read Only");
		}
	}

	@Override
	protected final Path resolveFile(final String remotePath) throws IOException, InvalidPathException {
		// final so subclasses cannot change how resolveMode controls path resolution.
		switch (resolveMode) {
		case Open:
			return Paths.get(remotePath);
		case Make: {
			final FileRepositoryPath path = resolveFileRepositoryPath(remotePath);

			path.setMakeDirectory(true);

			return path;
		}
		case Etc:
		default:
			return resolveFileRepositoryPath(remotePath);
		}
	}

	protected FileRepositoryPath resolveFileRepositoryPath(final String remotePath) throws IOException, InvalidPathException {
		// ".", "/" and "/." all become the root "/". Any other path gets a leading slash, so
		// "in/a.txt" becomes "/in/a.txt".
		return (FileRepositoryPath) fileSystem.getPath((".".equals(remotePath) || "/".equals(remotePath) || "/.".equals(remotePath)) ? "/" : "/" + remotePath);
	}

	protected FileRepository createFileRepository(final FileRepositoryPath fileRepositoryPath) throws IOException {
		// A null key means the path may not be written.
		final FileRepositoryPK pk = fileRepositoryPath.generateFileRepositoryPK(true);

		if (null == pk) {
			throw new AccessDeniedException(fileRepositoryPath.toString());
		}

		// A new upload gets a fresh random transaction id, while a reopened entry reuses its
		// stored one.
		transactionContextBean.setValue("TID", UUID.randomUUID().toString());

		final FileRepository fileRepository = new FileRepository();

		fileRepository.setPk(pk);
		fileRepository.setFileStatus('A');

		// The interface is found by adapter id and file name. If none matches, the entry is saved
		// without an interface service id.
		final Interface interfaceInfo = findInterface(fileRepository.getPk().getAdapterId(),
				fileRepository.getPk().getFileName());

		if (null != interfaceInfo) {
			fileRepository.setInterfaceServiceId(interfaceInfo.getInterfaceId());
		}

		FileUtils.SINGLETON.saveFileRepository(fileRepository, false);

		return fileRepository;
	}

	protected Interface findInterface(final String adapterId, final String fileName) {
		try {
			final InterfaceRecognize interfaceRecognize = interfaceRecognizeManager.getInternal(
					new RecognizePK(adapterId, fileName));

			// Returns null when no recognize rule matches the adapter id and file name.
			return null == interfaceRecognize ? null : MessageBeans.SINGLETON.interfaceManager.get(
					interfaceRecognize.getInterfaceId());
		} catch (final IGateException e) {
			final Log logger = ((FileRepositoryFileSystemProvider)fileSystem.provider()).getConnector().getLogger();

			if (logger.isWarnEnabled()) {
				logger.warn(e.getMessage(), e);
			}
		}

		return null;
	}
}
