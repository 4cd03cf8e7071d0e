package com.quaredex.igate.session.sftp;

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
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SocketFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * sFTP 세션
 * 
 * @see com.quaredex.igate.session.file.AbstractFileSession
 */
public class JSchSession extends AbstractFileSession {

	static {

		// 호스트 키 검증을 끔
		JSch.setConfig("StrictHostKeyChecking", "no");
	}

	/** sFTP 문자셋 */
	public static final String SSH_CHARSET = "ssh.charset";

	/** 프라이빗 키 파일 경로 */
	public static final String SSH_PRIVATE_KEY_PATH = "ssh.privateKey.path";

	/** 프라이빗 키 비밀번호 */
	public static final String SSH_PRIVATE_KEY_PASSWORD = "ssh.privateKey.password";

	/** 퍼블릭 키 파일 경로 */
	public static final String SSH_PUBLIC_KEY_PATH = "ssh.publicKey.path";

	/** sFTP 클라이언트 */
	protected JSch jsch = new JSch();

	/** sFTP 세션 */
	protected Session session;

	/** sFTP 채널 */
	protected ChannelSftp channel;

	/**
	 * 생성자
	 * 
	 * @param connector        커넥터 정보
	 * @param sessionPool      세션 풀
	 * @param adapterParameter 어댑터 파라미터
	 * @throws Exception 생성에 실패한 경우
	 */
	public JSchSession(final OutBoundConnector connector, final SessionPool sessionPool, final AdapterParameter adapterParameter)
			throws Exception {

		super(connector, sessionPool, adapterParameter);

		// Key authentication is set up only when a private key path is configured. Otherwise only
		// a password, if any, is used.
		String privateKey = connector.getProperty(SSH_PRIVATE_KEY_PATH, (String) null);

		// 프라이빗 키를 사용하는 경우라면?
		if (null != privateKey) {
			String password = connector.getProperty(SSH_PRIVATE_KEY_PASSWORD, (String) null);
			// The passphrase is passed as UTF-8 bytes. Without the property, a null passphrase is
			// given.
			byte[] passPhrase = null != password ? password.getBytes(StandardCharsets.UTF_8) : null;
			// The public key path defaults to the private key path plus ".pub", e.g. "/keys/id"
			// gives "/keys/id.pub".
			String publicKey = connector.getProperty(SSH_PUBLIC_KEY_PATH, privateKey + ".pub");

			// 신원을 추가함
			this.jsch.addIdentity(privateKey, publicKey, passPhrase);
		}

		// The session is only created here. It is connected later, in initialize.
		this.createSession(adapterParameter);
	}

	/* @see com.quaredex.igate.session.file.AbstractFileSession#initialize(com.quaredex.igate.adapter.AdapterParameter) */
	@Override
	public void initialize(final AdapterParameter adapterParameter) throws Exception {
		super.initialize(adapterParameter);

		// One connect timeout, narrowed to int milliseconds, is used for the socket, the session
		// and the channel connects.
		final int connectTimeout = (int) this.connector.getConnectTimeout();

		// 소켓 팩토리를 설정함
		this.session.setSocketFactory(new SocketFactory() {

			/* @see com.jcraft.jsch.SocketFactory#createSocket(java.lang.String, int) */
			@Override
			public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {

				if (JSchSession.this.logger.isDebugEnabled()) {
					MessageLog.debug(JSchSession.this.logger, "DGRT0105",
							"[DGRT0105] Connecting to {1} on the connector {0}",
							new Object[] { JSchSession.this.connector.getId(), host + ":" + port });
				}

				Socket socket = new Socket();

				// The socket is bound before connecting. socket.local.address defaults to the
				// instance address, and socket.local.port 0 lets the system pick a free port.
				socket.bind(new InetSocketAddress(JSchSession.this.connector.getProperty("socket.local.address",
						IGateInstance.getInstance().getInstanceAddress()), JSchSession.this.connector.getProperty(
								"socket.local.port", 0)));

				SocketAddress socketAddress = new InetSocketAddress(host, port);

				socket.connect(socketAddress, connectTimeout);

				return socket;
			}

			@Override
			public InputStream getInputStream(final Socket socket) throws IOException {
				return socket.getInputStream();
			}

			@Override
			public OutputStream getOutputStream(final Socket socket) throws IOException {
				return socket.getOutputStream();
			}
			
		});

		// The socket factory must be set before this connect, since the connect opens its socket
		// through it.
		this.session.connect(connectTimeout);

		this.channel = (ChannelSftp) this.session.openChannel("sftp");
		this.channel.connect(connectTimeout);

		// The filename encoding is changed only when ssh.charset is set.
		if (null != this.connector.getProperty(SSH_CHARSET, (String) null)) {
			this.channel.setFilenameEncoding(this.connector.getProperty(SSH_CHARSET, (String) null));
		}

		// The response timeout is set after the connects, so it governs later reads rather than
		// the handshake.
		this.session.setTimeout((int) this.connector.getResponseTimeout());
	}

	/* @see com.quaredex.igate.session.AbstractSession#identifyRemoteAddress() */
	@Override
	protected String identifyRemoteAddress() {
		return this.session.getHost();
	}

	/* @see com.quaredex.igate.session.AbstractSession#identifyId() */
	@Override
	protected String identifyId() {
		// For example, host "h", port 22 and hash 1295 give "h:22@zz".
		return this.getRemoteAddr() +
			':' + this.session.getPort() +
			'@' + Integer.toString(this.hashCode(), 36);
	}

	/* @see com.quaredex.igate.session.AbstractPooledSession#close() */
	@Override
	public void close() throws Exception {

		// The channel is closed before the session. Each failure is only logged, so the session
		// disconnect still runs.
		if (null != this.channel) {
			try {
				this.channel.disconnect();
			} catch (Throwable e) {
				if (this.logger.isWarnEnabled()) {
					this.logger.warn(e.getMessage(), e);
				}
			}
		}

		if (null != this.session) {
			try {
				this.session.disconnect();
			} catch (Throwable e) {
				if (this.logger.isWarnEnabled()) {
					this.logger.warn(e.getMessage(), e);
				}
			}
		}
	}

	/* @see com.quaredex.igate.session.AbstractSession#isOpen() */
	@Override
	public boolean isOpen() {
		// A session whose channel was never opened counts as closed.
		return null != this.channel && this.channel.isConnected();
	}

	/* @see com.quaredex.igate.session.AbstractPooledSession#check(com.quaredex.igate.session.AbstractPooledSession.CheckMode, long, long) */
	@Override
	public boolean check(final AbstractPooledSession.CheckMode checkMode, final long timeout, final long interval)
			throws IGateConnectorException {

		switch (checkMode) {
			// Initial mode marks the session checked without contacting the server, but still
			// reports false.
			case Initial:
				this.setChecked(checkMode);
				return false;

			case System:
				try {
					// pwd serves as a short round trip to prove the channel works.
					this.channel.pwd();
					this.setChecked(checkMode);
					return true;
				} catch (SftpException e) {
					throw new IGateConnectorException(this.connector, this.adapter, e,
							"EGRT0099", "[EGRT0099] Fail to check the session {1} of the connector {0} : {2}",
							new Object[] { this.connector.getId(), this.getId(), e.getMessage() });
				}

			default:
				return false;
		}
	}

	/* @see com.quaredex.igate.session.file.AbstractFileSession#doReadRequest(com.quaredex.igate.adapter.AdapterParameter) */
	@Override
	protected void doReadRequest(final AdapterParameter adapterParameter) throws Exception {
		// [커넥터 설정 디렉토리 경로]@[전송 대상 디렉토리 경로]
		// [전송 대상 디렉토리 경로]
		// [커넥터 설정 디렉토리 경로]
		// 루트

		StringBuffer sb = new StringBuffer();

		// 커넥터의 file.dir 속성 값이 있는 경우
		String directory = this.connector.getProperty("file.dir", (String) null);

		// 디렉토리가 있다면?
		if (null != directory) {
			// Connector and parameter directories are joined with one slash between them, e.g.
			// "in" and "a" give "in/a".
			sb.append(directory);
			if (!directory.endsWith("/")) {
				sb.append("/");
			}
		}

		directory = adapterParameter.getValueString("file.dir");

		// 디렉토리가 있다면?
		if (null != directory) {
			sb.append(directory);

			// 디렉토리 처리 - 경로 정리
			if (!directory.endsWith("/")) {
				// Only the parameter part, with a trailing slash, prefixes the repository key. The
				// connector directory is not part of it.
				directory = directory + "/";
			}
		} else {
			directory = "";
		}

		// Each poll starts from home, so a relative path never builds on a directory left from an
		// earlier call. A failed cd throws, because create is false.
		this.changeWorkingDirectory(this.channel.getHome(), false, null);
		// 디렉토리가 있다면?
		if (0 != sb.length()) {
			this.changeWorkingDirectory(sb.toString(), false, null);
		}

		// With no file name, "*" lists every entry in the directory.
		String fileName = StringUtils.defaultString(adapterParameter.getFileName(), "*");

		if (this.logger.isDebugEnabled()) {
			try {
				MessageLog.debug(this.logger, "DGFL0010",
						"[DGFL0010] receiving directory [{1}] " +
								"on the connector {0}",
						new Object[] { this.getConnector().getId(), this.channel.pwd()
								+ "/" + fileName });
			} catch (Throwable e) {
				if (this.logger.isWarnEnabled()) {
					this.logger.warn(e.getMessage(), e);
				}
			}
		}

		for (ChannelSftp.LsEntry file : this.listFiles(fileName)) {
			if (!this.isReadable(file)) {
				continue;
			}

			FileRepository fileRepository = this.getFileRepository(adapterParameter,
					directory + file.getFilename(),
					file.getAttrs().getMTime() * 1000L, false);

			// 레퍼지토리가 없는 경우라면?
			if (null == fileRepository) {
				if (this.logger.isWarnEnabled()) {
					MessageLog.warn(this.logger, "EGFL0013",
							"[EGFL0013] The file {1} was already activated on the connector {0}",
							new Object[] { this.connector.getId(), directory + file.getFilename() });
				}

				continue;
			}

			// 이미 처리한 것이면?
			if (fileRepository.isReceived()) {
				continue;
			}

			try {
				if (this.logger.isDebugEnabled()) {
					MessageLog.debug(this.logger, "DGFL0011",
							"[DGFL0011] receiving the file {1} on the connector {0}",
							new Object[] { this.connector.getId(), fileRepository.getPk().getFileName() });
				}

				adapterParameter.setRequestStartTimestamp(new Date());
				FileUtils.SINGLETON.saveFileLog(false, adapterParameter, fileRepository, null);

				// 이어 받기 설정에 따라 파일을 덧붙여 씀
				try (FileOutputStream fos = new FileOutputStream(
						fileRepository.getFilePath(),
						this.connector.getProperty("mode.continue", true))) {

					final long offset = fos.getChannel().position();

					this.channel.get(file.getFilename(),
							fos,
							new JSchProgressMonitor(fileRepository),
							0 == offset ? ChannelSftp.OVERWRITE : ChannelSftp.RESUME,
							offset);
				}

				FileUtils.SINGLETON.updateOffset(fileRepository);

				// The read trigger runs only after the file is fully written and its offset
				// stored. A failed download never renames or removes the remote file.
				this.triggerReaded(adapterParameter, file);

				fileRepository.setFileStatus('D');
				FileUtils.SINGLETON.updateStatus(fileRepository, true);

				adapterParameter.setRequestEndTimestamp(new Date());
				FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, null);
			} catch (Throwable e) {
				fileRepository.setFileStatus('E');
				FileUtils.SINGLETON.updateStatus(fileRepository, false);

				adapterParameter.setRequestEndTimestamp(new Date());
				FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, e);
				// Rethrowing stops the loop, so the remaining listed files wait for the next poll.
				throw e;
			}
		}
	}

	/* @see com.quaredex.igate.session.file.AbstractFileSession#doWriteRequest(com.quaredex.igate.adapter.AdapterParameter, long) */
	@Override
	protected void doWriteRequest(final AdapterParameter adapterParameter, final long timeout) throws Exception {

		List<FileRepository> sendFiles = this.getSendFiles(adapterParameter);
		FileRepository fileRepository;
		String root = this.connector.getProperty("file.dir", (String) null);

		// 초기 작업 경로 설정하기
		if (null == root || '/' != root.charAt(0)) {
			// A missing or relative file.dir is taken under home, e.g. "out" gives home + "/out".
			// An absolute one is used as given.
			root = this.channel.getHome() + "/" + StringUtils.defaultString(root);
		}

		while (null != (fileRepository = this.activateSend(sendFiles))) {

			adapterParameter.setService((Service) MessageBeans.SINGLETON.serviceManager.get(fileRepository.getInterfaceServiceId()));
			adapterParameter.setRequestStartTimestamp(new Date());
			FileUtils.SINGLETON.saveFileLog(false, adapterParameter, fileRepository, null);

			try {
				if (this.logger.isDebugEnabled()) {
					MessageLog.debug(this.logger, "DGFL0012",
							"[DGFL0012] sending the file {1} on the connector {0}",
							new Object[] { this.connector.getId(), fileRepository.getPk().getFileName() });
				}

				// 맨 처음에 나오는 /제거함
				String name = fileRepository.getPk().getFileName();
				int offset = 0;

				// Leading slashes are stripped, e.g. "//a/b.txt" gives "a/b.txt", so the name is
				// always relative to root.
				for (char ch : name.toCharArray()) {
					if ('/' == ch) {
						offset++;
						continue;
					}
					break;
				}

				name = name.substring(offset);

				// Each file starts again from root, because the previous file may have left the
				// channel in a subdirectory.
				this.changeWorkingDirectory(root, false, null);

				offset = name.lastIndexOf('/');

				// / 가 있으면 - 원격지 디렉토리
				if (0 <= offset) {

					// 디렉토리 변경하기 - 권한 지정
					this.changeWorkingDirectory(
							name.substring(0, offset + 1), true,
							this.getProperty("directory.permission", adapterParameter, true, this.connector));

					// /제거함
					name = name.substring(offset + 1);
				}

				// 파일 전송 길이
				long fileLength = fileRepository.getFileLength();
				long remoteFileLength;

				// 덮어쓰기를 하지 않는 경우라면?
				if (!this.isOverwrite()) {
					remoteFileLength = this.getRemoteFileLength(adapterParameter, name);

					// 원격지 파일이 로컬 파일보다 길다면?
					if (fileLength < remoteFileLength ||
							// 다 보냈다면
							fileLength == remoteFileLength
									// 메시지 컨트롤 정책이 없다면?
									&& null == this.getControlFileName(name)) {
						remoteFileLength = -1;
					}

					// 전송할 수 없는 경우라면?
					if (0 > remoteFileLength) {
						throw new IllegalStateException("Already exists");
					}
				} else {
					// Overwrite mode always uploads the whole file.
					remoteFileLength = 0;
				}

				// 전송한 길이가 로컬 파일 길이보다 작다면?
				if (remoteFileLength < fileLength) {

					// 파일을 읽어들임
					try (FileInputStream fis = new FileInputStream(fileRepository.getFilePath())) {
						// The upload resumes only when some remote bytes exist and mode.continue
						// is on. For example, remote 1000 of local 3000 sends the last 2000.
						this.channel.put(fis, name, new JSchProgressMonitor(fileRepository),
								0 < remoteFileLength &&
										this.connector.getProperty("mode.continue", true)
												? ChannelSftp.RESUME : ChannelSftp.OVERWRITE);
					}
				}

				// The stored offset is the remote size after the upload. Any size other than the
				// local length fails the file.
				fileRepository.setFileOffset(this.getRemoteFileLength(name));
				FileUtils.SINGLETON.updateOffset(fileRepository);

				// 전송이 완료되지 않은 경우라면 - OFFSET 과 전송 파일 길이가 같지 않으면..
				if (fileRepository.getFileLength() != fileRepository.getFileOffset()) {
					throw new Exception("Fail on storeFile");
				}

				FileUtils.SINGLETON.updateOffset(fileRepository);

				this.triggerWrited(adapterParameter, name);

				// 완료한 파일처리
				fileRepository.setFileStatus('D');
				FileUtils.SINGLETON.updateStatus(fileRepository, true);

				adapterParameter.setRequestEndTimestamp(new Date());
				FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, null);
			} catch (Throwable e) {
				fileRepository.setFileStatus('E');
				FileUtils.SINGLETON.updateStatusWithDeliveryCount(fileRepository);

				adapterParameter.setRequestEndTimestamp(new Date());
				FileUtils.SINGLETON.saveFileLog(true, adapterParameter, fileRepository, e);

				throw e;
			}
		}
	}

	/**
	 * sFTP 세션을 생성함
	 * 
	 * @param adapterParameter 어댑터 파라미터
	 * @throws Exception 생성에 실패한 경우
	 */
	protected void createSession(final AdapterParameter adapterParameter) throws Exception {
		String remoteAddress = this.connector.getProperty("socket.remote.address", (String) null);
		int remotePort;

		// 원격지 주소가 지정되어 있지 않은 경우라면?
		if (null == remoteAddress) {
			// Without a configured address, the parameter's address is used, with
			// socket.remote.port or else the parameter's port.
			remoteAddress = adapterParameter.getRemoteAddr();
			remotePort = this.connector.getProperty("socket.remote.port", adapterParameter.getRemotePort());
		} else {
			// With a configured address, a positive parameter port wins only outside an
			// AbstractSessionPool. Otherwise socket.remote.port is used, defaulting to 22.
			remotePort = false == this.sessionPool instanceof AbstractSessionPool &&
					null != adapterParameter &&
					0 < adapterParameter.getRemotePort() ? adapterParameter.getRemotePort() :
					this.connector.getProperty("socket.remote.port", 22);
		}

		String id = null;
		String pass = null;

		if (null != adapterParameter) {
			id = adapterParameter.getValueString("user.id");
			pass = adapterParameter.getValueString("user.password");
		}

		// Credentials are taken as a pair. Without a parameter user.id, both come from the
		// connector, and a parameter password is dropped.
		if (null == id) {
			id = this.connector.getProperty("user.id", (String) null);
			pass = this.connector.getProperty("user.password", (String) null);
		}

		this.session = this.jsch.getSession(id, remoteAddress, remotePort);

		if (null != pass) {
			this.session.setPassword(pass);
		}
	}

	/**
	 * 원격지 경로로 이동함
	 * 
	 * @param pathName 원격지 경로
	 * @param create   생성 여부
	 * @param permission 권한
	 * @throws IGateConnectorException 원격지 경로로 이동하지 못한 경우
	 * @throws IOException 원격지 경로로 이동하지 못한 경우
	 */
	protected void changeWorkingDirectory(final String pathName, final boolean create, final String permission)
			throws IGateConnectorException, IOException {

		// 원격지 경로가 있고 원격지 경로로 이동하지 못한 경우라면?
		if (!StringUtils.isEmpty(pathName) && !this.changeWorkingDirectory(pathName)) {

			// The whole path is tried first. Only if that fails, and create is set, are the
			// segments walked and created.
			if (!create) {
				throw new IGateConnectorException(this.connector, this.adapter,
						"EGFL0021", "[EGFL0021] Fail to change directory {1} on the connector {0}",
						new Object[] { this.connector.getId(), pathName });
			}

			boolean isAbsolute = '/' == pathName.charAt(0);

			// 루트 디렉토리로 이동처리함
			if (isAbsolute && !this.changeWorkingDirectory("/")) {
				throw new IGateConnectorException(this.connector, this.adapter,
						"EGFL0021", "[EGFL0021] Fail to change directory {1} on the connector {0}",
						new Object[] { this.connector.getId(), pathName });
			}

			// The path is split into its names, e.g. "a/b/c" gives "a", "b" and "c". A leading
			// slash is handled by the cd to root above.
			Path paths = new File(pathName).toPath();
			int nameCount = paths.getNameCount();

			// 새롭게 이동해 가면서 경로를 생성해감
			for (int idx = 0; nameCount > idx; idx++) {
				String path = paths.getName(idx).toString();

				if (!this.changeWorkingDirectory(path)) {
					try {
						this.channel.mkdir(path);
					} catch (Throwable e) {
						StringBuffer sb = new StringBuffer();

						// 루트 디렉토리에서 생성 시도했다면
						if (isAbsolute) {
							sb.append("/");
						}

						for (int idy = 0; idx > idy; idy++) {
							// The message path is rebuilt from the segments already entered, plus
							// the one that failed.
							sb.append(paths.getName(idy).toString()).append(File.separator);
						}

						sb.append(path);
						throw new IGateConnectorException(this.connector,
								this.adapter, e,
								"EGFL0022", "[EGFL0022] Fail to create directory {1} on the connector {0}",
								new Object[] { this.connector.getId(), sb.toString() });
					}

					// 디렉토리 권한 처리 필요한 경우라면
					if (null != permission) {
						try {
							// The permission is read as octal, e.g. "755" gives 493. A chmod
							// failure is only logged.
							this.channel.chmod(Integer.parseInt(permission, 8), path);
						} catch (Throwable e) {
							if (this.logger.isWarnEnabled()) {
								this.logger.warn(e.getMessage(), e);
							}
						}
					}

					// 생성한 디렉토리로 다시 이동을 시도함
					idx--;
				}
			}
		}
	}

	/**
	 * 원격지 경로로 이동함
	 * 
	 * @param pathName 원격지 경로
	 * @return 이동에 성공한 경우 참을 반환함
	 */
	protected boolean changeWorkingDirectory(final String pathName) {
		try {
			// A failed cd is logged and returned as false, so callers can decide whether to create
			// the path.
			this.channel.cd(pathName);
			return true;
		} catch (SftpException e) {
			if (this.logger.isWarnEnabled()) {
				this.logger.warn(e.getMessage(), e);
			}

			return false;
		}
	}

	/**
	 * 원격지 파일 목록을 조회함
	 * 
	 * @param name 이름
	 * @return 파일 목록
	 * @throws SftpException 파일 목록 조회에 실패한 경우
	 */
	protected Vector<ChannelSftp.LsEntry> listFiles(final String name) throws SftpException {
		try {
			return this.channel.ls(name);
		} catch (SftpException e) {
			/* @see com.jcraft.jsch.ChannelSftp.SSH_FX_NO_SUCH_FILE */
			if (2 == e.id) {
				return new Vector<>();
			}

			throw e;
		}
	}

	/**
	 * 파일의 수신이 가능한지 여부를 판단함
	 * 
	 * @param file 파일
	 * @return 수신 가능 여부
	 * @throws IOException 조회에 실패한 경우
	 */
	protected boolean isReadable(final ChannelSftp.LsEntry file) throws IOException {

		// 디렉토리라면?
		if (file.getAttrs().isDir()) {
			return false;
		}

		// 메시지 컨트롤 정책이 있는 경우라면?
		String controlFile = this.getControlFileName(file.getFilename());
		// Under a control file policy, a file is readable only while its control file exists.
		if (null != controlFile) {
			try {
				this.channel.lstat(controlFile);
				return true;
			} catch (SftpException e) {
				return false;
			}
		}

		controlFile = this.connector.getProperty("readable.timestamp", (String) null);

		// 시간 경과에 대한 조건을 걸었다면?
		if (null != controlFile) {
			// readable.timestamp is a minimum age in milliseconds. For example, mtime 1000 s with
			// 60000 becomes readable at 1060000 ms.
			return file.getAttrs().getMTime() * 1000L + Long.parseLong(controlFile) <= System.currentTimeMillis();
		}

		return true;
	}

	/**
	 * 파일이 읽힘을 설정함
	 * 
	 * @param param 파라미터
	 * @param file 파일
	 * @throws SftpException 설정에 실패한 경우
	 */
	protected void triggerReaded(final AdapterParameter param, final ChannelSftp.LsEntry file) throws SftpException {

		String method = this.getProperty("trigger.read", param, false, this.connector);

		if (null != method) {
			// The accepted forms are "rename(target)" and "remove()". For example,
			// "rename(done/${name})" moves "a.txt" to "done/a.txt". Other names match but do
			// nothing.
			Matcher matcher = Pattern.compile("(\\w+)\\s*\\((.*)\\)").matcher(method);

			if (matcher.matches()) {
				// 파일 이름 변경 정책인 경우
				if (0 == "rename".compareToIgnoreCase(matcher.group(1))) {
					this.channel.rename(file.getFilename(), matcher.group(2).replace("${name}", file.getFilename()));
				}
				// 파일 삭제 정책인 경우
				else if (0 == "remove".compareToIgnoreCase(matcher.group(1))) {
					this.channel.rm(file.getFilename());
				}
			}
		}

		// 메시지 컨트롤을 위해 파일을 생성해두었다면?
		String controlFile = this.getControlFileName(file.getFilename());

		if (null != controlFile) {
			// The control file is removed after the trigger, so the file is not read again under
			// the policy.
			this.channel.rm(controlFile);
		}
	}

	/**
	 * 원격지 파일의 설정된 길이를 반환함
	 * 
	 * @param param 파라미터
	 * @param remoteFileName 원격지 파일의 이름
	 * @return 전송한 데이터의 크기
	 */
	protected long getRemoteFileLength(final AdapterParameter param, final String remoteFileName) {

		// 이미 컨트롤 파일이 있다면?
		String controlFile = this.getControlFileName(remoteFileName);

		// An existing control file returns -1, meaning already sent. Any failure to stat the file
		// returns 0, meaning start from the beginning.
		if (null != controlFile) {
			try {
				this.channel.lstat(controlFile);

				// 이미 전송했다면?
				return -1;
			} catch (SftpException e) {
				// NOOP
			}
		}

		try {
			return this.getRemoteFileLength(remoteFileName);
		} catch (SftpException e) {
			// NOOP
		}

		// 0을 반환함
		return 0;
	}

	/**
	 * 원격지 파일의 길이를 반환함
	 * 
	 * @param remoteFileName 원격지 파일의 이름
	 * @return 원격지 파일의 길이
	 * @throws SftpException 조회에 실패한 경우
	 */
	protected long getRemoteFileLength(final String remoteFileName) throws SftpException {
		return this.channel.lstat(remoteFileName).getSize();
	}

	/**
	 * 원격지에 대한 전송 완료 처리함
	 * 
	 * @param param 파라미터
	 * @param remoteFile 원격지 파일
	 * @throws SftpException 완료 처리에 실패한 경우
	 */
	protected void triggerWrited(final AdapterParameter param, final String remoteFile) throws SftpException {

		// 전송했음을 기록하기 위해 파일을 생성함
		String controlFile = this.getControlFileName(remoteFile);

		if (null != controlFile) {
			// An empty control file marks the upload as complete.
			this.channel.put(new ByteArrayInputStream(new byte[0]), controlFile);
		}
	}

}
