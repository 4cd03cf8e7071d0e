/*
 * Runs one file-transfer exchange over socket sessions as a rule activity, either sending stored
 * files or receiving them, and leaves the wire protocol to subclasses. execute takes the mode
 * string from its first argument and the AdapterParameter from its second, lets initialize set the
 * mode flags and sockets, and then loops. When sending, it opens, streams and closes each queued
 * file; when receiving, it reads records and hands them to the receive hooks. Most hooks throw
 * UnsupportedOperationException here, so a subclass must override every hook its mode reaches,
 * plus getFieldId, which maps each FieldCode to a record field. Outgoing and incoming records pass
 * through composeMessage and parseMessage, and readMessage returns a record pushed back with
 * setReceivedRecord before it reads again; execute always ends in shutdown, which settles the
 * current file row and releases the sockets.
 */
package com.quaredex.igate.activity.adapter.file;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.AbstractConnector;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.ConnectorManagerBean;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.Meta;
import com.quaredex.igate.context.MetaManager;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.file.FileProtocolMessageConverter;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.log.ReservedSchedule;
import com.quaredex.igate.repository.log.ReservedSchedulePK;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceRecognize;
import com.quaredex.igate.repository.meta.RecognizePK;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.rule.activity.Activity;
import com.quaredex.igate.session.ISocketSession;
import com.quaredex.igate.util.FileUtils;
import com.quaredex.igate.util.PatternUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public abstract class AbstractFileProtocol extends AbstractActivity {

	public static final String FIELD_MESSAGE = "MessageCode";
	public static final String FIELD_PROCESS = "ProcessCode";
	public static final String FIELD_TRANSFER = "TransferCode";
	public static final String FIELD_RESPONSE = "ResponseCode";
	public static final String FIELD_FILE_DATE = "FileDate";
	public static final String FIELD_FILE_NAME = "FileName";
	public static final String FIELD_FILE_SEQ = "FileSequence";
	public static final String FIELD_FILE_SIZE = "FileSize";
	public static final String FIELD_FILE_TRAN = "FileTransfer";
	public static final String FIELD_ORG = "OrganizationCode";
	public static final String FIELD_USER = "UserId";
	public static final String FIELD_PASSWORD = "Password";
	public static final String FIELD_PEER = "Peer";
	public static final String FIELD_TRANSMIT = "Transmit";
	public static final String FIELD_DATA = "Data";
	public static final String FIELD_DATA_SIZE = "DataSize";
	public static final String FIELD_BLOCK_NO = "BlockNo";
	public static final String FIELD_SEQ_NO = "SequenceNo";
	public static final String FIELD_MISS_CNT = "MissingCount";
	public static final String FIELD_MISS_SEQ = "MissingSequences";

	/**
	 * Adapter property keys. initialize reads the continue, many, write-retry, data-offset,
	 * unknown-interface, logging and socket-dedicated keys from the adapter, and it reads the
	 * pair-connector key from the connector of the incoming session.
	 */
	public static final String FILE_SOCKET_DEDICATED = "file.socket.dedicated";
	public static final String FILE_PAIR_CONNECTOR = "file.pairConnector";
	public static final String FILE_WRITE_RETRY = "file.write.retry";
	public static final String FILE_CONTINUE = "file.continue";
	public static final String FILE_MANY = "file.many";
	public static final String FILE_UNKNOWN_INTERFACE = "file.unknownInterface";
	public static final String FILE_BLOCK_SEQ_NO = "file.block.sequenceNo";
	public static final String FILE_DATA_OFFSET = "file.dataOffset";
	public static final String FILE_MODE_RECORD = "file.mode.record";
	public static final String FILE_CHECK_BLOCK = "file.check.blockNo.optional";
	public static final String FILE_LOGGING_ACTIVITY = "file.logging.activity";
	public static final String FILE_LOGGING_FILE_DATA = "file.logging.fileData";
	public static final String FILE_USER = "file.userId";
	public static final String FILE_PASSWORD = "file.password";
	public static final String FILE_ORG = "file.organization";
	public static final String FILE_FILE_TRAN = "file.code.fileTransfer";
	public static final String FILE_MSG_TRAN = "file.code.messageTransfer";
	public static final String FILE_RESPONSE_ORG = "file.response.organization";
	public static final String FILE_RESPONSE_USER = "file.response.user";
	public static final String FILE_RESPONSE_PASSWORD = "file.response.password";
	public static final String FILE_RESPONSE_TRANSFERRED = "file.response.transferred";
	public static final String FILE_RESPONSE_INTERFACE = "file.response.interface";
	public static final String FILE_RESPONSE_NOT_EXIST = "file.response.notExist";

	/**
	 * Always false; the fields below hold the state of a single transfer, such as sockets, the
	 * current file row, an open channel and a pushed-back record.
	 */
	public final boolean isSingleton() {

		return false;
	}

	/**
	 * Logical fields of a protocol record. getFieldId in a subclass maps each code to a real field
	 * id, and a null id marks the field as unsupported for that protocol.
	 */
	protected enum FieldCode {
		Message, Process, Transfer, Response, FileDate, FileName, FileSequence, FileSize, FileTransfer, Organization, UserId, Password, Peer, Transmit, Data, DataSize, BlockNo, SequenceNo, MissingCount, MissingSequences
	}

	/**
	 * Fixed at construction. When true, execute uses the missing-check flow, which sends or
	 * receives data, then exchanges missing checks until the file is done; otherwise one
	 * sendNormalData or readDataPacket call covers the data phase.
	 */
	protected final boolean missing;

	protected final HibernateTemplate hibernateTemplate;
	protected final TransactionTemplate transactionTemplate;

	protected final MetaManager<RecognizePK, InterfaceRecognize> interfaceRecognizeManager;

	protected final TransactionContextBean transactionContextBean;

	protected final FileUtils fileUtils;

	/**
	 * When true, initialize opens a second session through the pair connector, so reads and writes
	 * use different sessions; otherwise readSocket and writeSocket are the same object.
	 */
	protected boolean socketDedicated = false;
	protected final MessageBeans messageBeans;
	protected final Meta<String, Interface> interfaceManager;
	protected final Meta<String, Service> serviceManager;

	protected boolean center;
	protected boolean sending;
	protected boolean extracting;
	/**
	 * These defaults serve as the fallback values when initialize reads the matching adapter
	 * properties.
	 */
	protected boolean continueMode = true;
	protected boolean manyMode = true;
	protected boolean unknownInterfaceMode;
	protected boolean loggingFileData = false;
	/**
	 * When true, execute starts another open, transfer and close round after close() returns,
	 * instead of leaving its outer loop.
	 */
	protected boolean looping = false;

	/**
	 * Extra write attempts in sendMessage, and the multiplier term in getReadTimeout; it is 0
	 * unless the adapter property sets it.
	 */
	protected int writeRetry;
	protected int dataOffset;

	protected Adapter adapter;
	protected AdapterParameter adapterParameter;
	/**
	 * Filled in by initialize; shutdown marks each one closing on failure and releases it.
	 */
	protected ISocketSession readSocket, writeSocket;

	/**
	 * Accepts every record, so readMessage with this predicate returns the first record it gets.
	 */
	protected Predicate<Record> defaultPredicate;
	protected Activity loggingActivity;
	/**
	 * Queue of files to send, built in initialize only when sending; activateSend removes entries
	 * from its front until one can be used.
	 */
	protected List<FileRepository> fileSends;

	/**
	 * parseMessage parses incoming data against service when sending and against interfaceMeta
	 * otherwise, so these must be set before the first read in that mode.
	 */
	protected Interface interfaceMeta;
	protected Service service;

	/**
	 * The file row being transferred. shutdown uses it to mark an unfinished row and to write the
	 * file log, then clears it.
	 */
	protected FileRepository fileRepository;
	/**
	 * Channel over the local file, opened by the open*FileChannel helpers and always closed by
	 * shutdown through closeFileChannel.
	 */
	protected FileChannel fileChannel;
	protected String fileDate;
	protected String fileName;
	protected int fileSequence;

	/**
	 * One-record pushback slot: readMessage returns and clears it before it reads from the socket.
	 */
	private Record receivedRecord;

	/**
	 * True from a successful file open until that file's close; shutdown uses it to choose whether
	 * a failure stamps the end or the start time of the request.
	 */
	private boolean logStarted = false;

	protected AbstractFileProtocol(com.quaredex.igate.repository.meta.Activity activity, boolean missing) {

		super(activity);

		this.missing = missing;

		// Log persistence and its transactions come from the application-context beans named
		// logTemplate and logTransactionTemplate; interface recognition comes from the
		// interfaceRecognize bean.
		hibernateTemplate = (HibernateTemplate) Context.getApplicationContext().getBean("logTemplate");
		transactionTemplate = (TransactionTemplate) Context.getApplicationContext().getBean("logTransactionTemplate");

		interfaceRecognizeManager = (MetaManager<RecognizePK, InterfaceRecognize>) Context.getApplicationContext().getBean("interfaceRecognize");

		transactionContextBean = TransactionContextBean.getInstance();

		fileUtils = FileUtils.SINGLETON;

		messageBeans = MessageBeans.SINGLETON;
		interfaceManager = messageBeans.interfaceManager;
		serviceManager = messageBeans.serviceManager;

		defaultPredicate = new Predicate<Record>() {

			@Override
			public boolean test(Record t) {

				return true;
			}

		};
	}

	/**
	 * Lets a handler that read a record it cannot act on hand it to the next readMessage call.
	 */
	protected void setReceivedRecord(Record receivedRecord) {

		this.receivedRecord = receivedRecord;
	}

	/**
	 * Return value is 0 on every normal path, including the early return when nothing is queued to
	 * send; any Throwable is rethrown after shutdown has seen it.
	 */
	@Override
	public int execute(Object... args) throws Exception {

		Throwable throwable = null;

		try {
			// Must be assigned before initialize, because initialize takes the adapter and the
			// session from this parameter.
			adapterParameter = (AdapterParameter) args[1];

			initialize(args);

			// Each run gets a fresh transaction id in the shared transaction context; activateSend
			// and the receive loop replace it per file.
			transactionContextBean.setValue("TID", UUID.randomUUID().toString());

			for (;;) {

				// A false result leaves through the finally block, so shutdown still releases the
				// sessions.
				if (!open()) {

					return 0;
				}

				if (sending) {

					do {

						// A false result from openFileSend means no file could be opened, which
						// ends the send phase for this round.
						if (!openFileSend()) {

							break;
						}

						logStarted = true;

						// Each pass sends the normal data and then resends what the peer reports
						// as missing, until isSendDone says the whole file has been covered;
						// checkSendCancel can abort between passes.
						if (missing) {

							for (;;) {

								if (isSendDone()) {

									break;
								}

								checkSendCancel();

								sendNormalData();

								// sendMissingCheck returns null once nothing is left to resend,
								// which ends the resend loop for this pass.
								for (Object missingData;;) {

									if (null == (missingData = sendMissingCheck())) {

										break;
									}

									sendMissingData(missingData);
								}
							}

						} else {

							sendNormalData();
						}

						// closeFileSend returns true when no further file follows on this
						// connection.
						boolean noMoreFile = closeFileSend();
						logStarted = false;

						if (noMoreFile) {

							break;
						}

					} while (true);

				} else {

					Record record = null;

					do {

						// The first record of each cycle decides the branch; a record that is
						// neither an open nor a close is dropped and the loop reads again.
						record = readMessage(defaultPredicate);

						if (isOpenRecv(record)) {

							if (!openFileRecv(record)) {

								break;
							}

							logStarted = true;

							if (missing) {

								// Dispatches data packets and missing checks until isRecvDone or a
								// close record; any other record is ignored.
								do {

									if (isRecvDone()) {

										break;
									}

									checkReceiveCancel();

									record = readMessage(defaultPredicate);

									if (isDataPacket(record)) {

										onDataPacket(record);

									} else if (isMissingCheck(record)) {

										onMissingCheck(record);

									} else if (isCloseRecv(record)) {

										// The close record goes back into the pushback slot so
										// that the next readMessage, at the close step, sees it
										// without another socket read.
										setReceivedRecord(record);

										break;
									}

									record = null;

								} while (true);

							} else {

								// Without the missing-check flow, one readDataPacket call must
								// take in the whole data phase of the file.
								readDataPacket();
							}

							boolean noMoreFile = closeFileRecv();
							logStarted = false;

							if (noMoreFile) {

								break;
							}

							// Every received file after the first gets its own transaction id.
							transactionContextBean.setValue("TID", UUID.randomUUID().toString());

						} else if (isClose(record)) {

							// A session-level close goes back into the pushback slot so the next
							// readMessage returns it.
							setReceivedRecord(record);

							break;
						}

					} while (true);
				}

				close();

				if (!looping) {

					break;
				}
			}

		} catch (Throwable t) {

			// Kept so that shutdown marks the sockets closing; rethrowing lets the caller see the
			// original error.
			throwable = t;
			throw t;

		} finally {

			shutdown(throwable);
		}

		return 0;
	}

	/**
	 * Needs adapterParameter already set, and args[0] must be one of S, R, P, C or E; any other
	 * value throws IllegalArgumentException, and a null makes the string switch throw
	 * NullPointerException.
	 */
	protected void initialize(Object... args) throws IGateException {

		adapter = adapterParameter.getAdapter();

		// Each property lookup passes the current field value as its default, so a missing
		// property keeps the field initializer.
		continueMode = adapter.getProperty(FILE_CONTINUE, continueMode);
		manyMode = adapter.getProperty(FILE_MANY, manyMode);
		writeRetry = adapter.getProperty(FILE_WRITE_RETRY, writeRetry);
		dataOffset = adapter.getProperty(FILE_DATA_OFFSET, dataOffset);

		// Flags per mode: S sends, P sends with center set, C receives with center set, R receives
		// and accepts unknown interfaces, and E extracts and accepts unknown interfaces.
		switch ((String) args[0]) {

		case "S":

			center = false;
			sending = true;
			extracting = false;
			unknownInterfaceMode = false;
			break;

		case "R":

			center = false;
			sending = false;
			extracting = false;
			unknownInterfaceMode = true;
			break;

		case "P":

			center = true;
			sending = true;
			extracting = false;
			unknownInterfaceMode = false;
			break;

		case "C":

			center = true;
			sending = false;
			extracting = false;
			unknownInterfaceMode = false;
			break;

		case "E":

			center = false;
			sending = false;
			extracting = true;
			unknownInterfaceMode = true;
			break;

		default:

			throw new IllegalArgumentException((String) args[0]);
		}

		// Read after the switch so that the adapter property overrides the mode's default.
		unknownInterfaceMode = adapter.getProperty(FILE_UNKNOWN_INTERFACE, unknownInterfaceMode);

		// Logging of each packet is on only when a logging activity id is configured;
		// loggingFileData is read only in that case.
		String loggingActivityId = adapter.getProperty(FILE_LOGGING_ACTIVITY, (String) null);

		if (null != loggingActivityId) {

			loggingActivity = messageBeans.activityManager.getActivity(loggingActivityId);

			loggingFileData = adapter.getProperty(FILE_LOGGING_FILE_DATA, loggingFileData);
		}

		if (sending) {
			// 전송일 때의 파일 처리정보.
			fileSends = getSendingFileRepositories(adapterParameter.getRequestData());
		}

		socketDedicated = adapter.getProperty(FILE_SOCKET_DEDICATED, socketDedicated);

		// The session in the parameter serves one direction, and the connector's pair-connector
		// property names an outbound connector whose new session serves the other.
		if (socketDedicated) {

			AdapterParameter localAdapterParameter = new AdapterParameter();

			// Sending and extracting write on the given session and read from the paired one; the
			// receive modes do the reverse.
			if (sending || extracting) {

				writeSocket = (ISocketSession) adapterParameter.getSession();

				String pairConnectorId = ((AbstractConnector) writeSocket.getConnector()).getProperty(FILE_PAIR_CONNECTOR, (String) null);

				ConnectorManagerBean connectorManagerBean = (ConnectorManagerBean) Context.getApplicationContext().getBean("connector");
				OutBoundConnector outBoundConnector = (OutBoundConnector) connectorManagerBean.getConnector(pairConnectorId, true);

				outBoundConnector.getSession(localAdapterParameter);

				readSocket = (ISocketSession) localAdapterParameter.getSession();

			} else {

				readSocket = (ISocketSession) adapterParameter.getSession();

				String pairConnectorId = ((AbstractConnector) readSocket.getConnector()).getProperty(FILE_PAIR_CONNECTOR, (String) null);

				ConnectorManagerBean connectorManagerBean = (ConnectorManagerBean) Context.getApplicationContext().getBean("connector");
				OutBoundConnector outBoundConnector = (OutBoundConnector) connectorManagerBean.getConnector(pairConnectorId, true);

				outBoundConnector.getSession(localAdapterParameter);

				writeSocket = (ISocketSession) localAdapterParameter.getSession();
			}

		} else {

			// Without a dedicated pair, both directions share the one session.
			readSocket = writeSocket = (ISocketSession) adapterParameter.getSession();
		}
	}

	/**
	 * Receiving always proceeds; sending proceeds only while files remain in fileSends.
	 */
	protected boolean open() throws IGateException {

		return !sending || !fileSends.isEmpty();
	}

	/**
	 * The receive hooks below throw until a subclass overrides them. execute calls them only when
	 * sending is false, and it reaches isRecvDone, isDataPacket, onDataPacket, isMissingCheck,
	 * onMissingCheck and isCloseRecv only when missing is true.
	 */
	protected boolean isOpenRecv(Record record) throws IGateException {

		throw new UnsupportedOperationException();
	}

	protected boolean openFileRecv(Record record) throws IGateException {

		throw new UnsupportedOperationException();
	}

	protected boolean isRecvDone() throws IGateException {

		throw new UnsupportedOperationException();
	}

	protected boolean isDataPacket(Record record) throws IGateException {

		throw new UnsupportedOperationException();
	}

	protected void onDataPacket(Record record) throws IGateException {

		throw new UnsupportedOperationException();
	}

	protected boolean isMissingCheck(Record record) throws IGateException {

		throw new UnsupportedOperationException();
	}

	protected void onMissingCheck(Record record) throws IGateException {

		throw new UnsupportedOperationException();
	}

	protected boolean isCloseRecv(Record record) throws IGateException {

		throw new UnsupportedOperationException();
	}

	protected void readDataPacket() throws IGateException {

		throw new UnsupportedOperationException();
	}

	protected boolean closeFileRecv() throws IGateException {

		throw new UnsupportedOperationException();
	}

	/**
	 * The send hooks throw until a subclass overrides them; execute reaches sendMissingCheck and
	 * sendMissingData only when missing is true.
	 */
	protected boolean openFileSend() throws IGateException {

		throw new UnsupportedOperationException();
	}

	protected void sendNormalData() throws IGateException {

		throw new UnsupportedOperationException();
	}

	/**
	 * Requires fileRepository. For example, with a length of 1000 and an offset of 1000 the file
	 * counts as done, while an offset of 999 keeps the send loop going.
	 */
	protected boolean isSendDone() throws IGateException {

		// 파일의 끝(EOF).
		return fileRepository.getFileLength() <= fileRepository.getFileOffset();
	}

	protected Object sendMissingCheck() throws IGateException {

		throw new UnsupportedOperationException();
	}

	protected void sendMissingData(Object missingData) throws IGateException {

		throw new UnsupportedOperationException();
	}

	protected boolean closeFileSend() throws IGateException {

		throw new UnsupportedOperationException();
	}

	protected boolean isClose(Record record) throws IGateException {

		throw new UnsupportedOperationException();
	}

	/**
	 * Hook run after each send or receive round in execute; it does nothing here.
	 */
	protected void close() throws IGateException {

	}

	/**
	 * Runs on success and on failure alike. The try/finally makes the channel and sockets get
	 * released even if updating the row or saving the log fails.
	 */
	protected void shutdown(Throwable th) {

		try {

			if (null != fileRepository) {

				// A row still in status 'A' when execution ends is moved to 'E' and persisted;
				// rows in any other status are left as they are.
				if ('A' == fileRepository.getFileStatus()) {

					fileRepository.setFileStatus('E');

					// Rows whose file mode is 'S' go through the update that also maintains a
					// delivery count; all other modes use the plain status update.
					if ('S' == fileRepository.getPk().getFileMode()) {

						fileUtils.updateStatusWithDeliveryCount(fileRepository);

					} else {

						fileUtils.updateStatus(fileRepository, false);
					}
				}

				// A file that was opened gets its end time here; a failure before any file opened
				// stamps the start time instead.
				if (logStarted) {

					adapterParameter.setRequestEndTimestamp(new Date());

				} else {

					adapterParameter.setRequestStartTimestamp(new Date());
				}

				fileUtils.saveFileLog(logStarted, adapterParameter, fileRepository, th);

				// Cleared so that a second shutdown call does not log the same file again.
				fileRepository = null;
			}

		} finally {

			closeFileChannel(th);

			if (null != readSocket) {

				// A failure marks each session closing before release; a normal end releases it
				// without that mark.
				if (null != th) {

					readSocket.setClosing();
				}

				readSocket.release();
			}

			if (null != writeSocket) {

				if (null != th) {

					writeSocket.setClosing();
				}

				writeSocket.release();
			}
		}
	}

	/**
	 * Reads records until one passes the predicate, all within one budget of getReadTimeout()
	 * milliseconds that shrinks by the time spent on each rejected record.
	 */
	protected Record readMessage(Predicate<Record> predicate) throws IGateException {

		for (long timeout = getReadTimeout(),

				elapsed;;) {

			elapsed = System.currentTimeMillis();

			Record record = null;
			// 메시지를 읽기 전에 맨 처음엔 null 이다.
			if (null != receivedRecord) {

				// A pushed-back record is handed out once and then the slot is emptied.
				record = receivedRecord;
				receivedRecord = null;

			} else {

				// readPacket gets the remaining budget, so a long run of rejected records ends
				// with a timeout instead of waiting without limit.
				AdapterParameter adapterParameter = readPacket(timeout);
				Object responseData = adapterParameter.getResponseData();

				try {
					// EAI에서 읽어서 처리를 한다.
					record = parseMessage(responseData);

				} finally {

					// Runs even when parsing fails, in which case record is still null; the log
					// code is SFR when sending and IFR otherwise.
					if (null != loggingActivity && null != responseData) {

						makeLoggingData(false, adapterParameter, record);

						loggingData((sending ? "S" : "I") + "FR", adapterParameter);
					}
				}
			}

			if (predicate.test(record)) {

				return record;
			}

			// For example, with a 90000 ms budget, a rejected record that took 20000 ms leaves
			// 70000 ms for the next read.
			timeout -= System.currentTimeMillis() - elapsed;
		}
	}

	/**
	 * Writes one record without waiting for a reply; with a logging activity, the sent packet is
	 * logged as SFS when sending and IFS otherwise.
	 */
	protected void writeMessage(Record record) throws IGateException {

		AdapterParameter adapterParameter;

		adapterParameter = writePacket(composeMessage(record));

		if (null != loggingActivity) {

			makeLoggingData(true, adapterParameter, record);

			loggingData((sending ? "S" : "I") + "FS", adapterParameter);
		}
	}

	/**
	 * Writes send and reads replies until one passes the predicate. With writeRetry 2 the request
	 * can go out up to three times, but only when a read times out before any byte of a reply has
	 * arrived.
	 */
	protected Record sendMessage(Record send, Predicate<Record> predicate) throws IGateException {

		AdapterParameter adapterParameter = null;
		Object data = composeMessage(send);

		Record record = null;

		// Any number of non-matching replies can arrive after a write; only a timeout moves on to
		// the next write.
		loop: for (int i = 0; writeRetry >= i; i++) {

			adapterParameter = writePacket(data);

			if (null != loggingActivity) {

				makeLoggingData(true, adapterParameter, send);

				loggingData((sending ? "S" : "I") + "FS", adapterParameter);
			}

			try {

				do {

					adapterParameter = new AdapterParameter();
					adapterParameter.setAdapterId(adapter.getAdapterId());

					// Each reply is read with a timeout argument of 0L, unlike readMessage, which
					// passes its remaining budget.
					readSocket.readResponse(adapterParameter, 0L);

					Object responseData = adapterParameter.getResponseData();

					record = null;

					try {

						record = parseMessage(responseData);

					} finally {

						if (null != loggingActivity && null != responseData) {

							makeLoggingData(false, adapterParameter, record);

							loggingData((sending ? "S" : "I") + "FR", adapterParameter);
						}
					}

					// A matching reply leaves both loops, and it becomes the return value.
					if (predicate.test(record)) {

						break loop;
					}

				} while (true);

			} catch (SocketTimeoutException ste) {

				// Nothing received yet: write the request again while retries remain
				if (0 == ste.bytesTransferred && writeRetry > i) {

					continue;
				}

				// Either some reply bytes had arrived or the last write attempt was used, so the
				// session is marked closing and a timeout error is raised.
				readSocket.setClosing();

				IGateConnectorException iGateConnectorException = new IGateConnectorException(readSocket.getConnector(), adapter, ste, "EGRT0094",
						"[EGRT0094] Timeout on reading the session {1} of the connector {0}", new Object[] { readSocket.getConnector().getId(), readSocket.getId() });

				iGateConnectorException.timeout = true;

				throw iGateConnectorException;

			} catch (Throwable t) {

				IGateConnectorException iGateConnectorException;

				if (t instanceof IGateConnectorException) {

					iGateConnectorException = (IGateConnectorException) t;

				} else {

					iGateConnectorException = new IGateConnectorException(readSocket.getConnector(), adapter, t, "EGRT0093",
							"[EGRT0093] Error on reading the session {1} of the connector {0}", new Object[] { readSocket.getConnector().getId(), readSocket.getId() });
				}

				throw iGateConnectorException;
			}
		}

		// Reached only through the break on a matching reply, or with a null record when
		// writeRetry is negative and the loop never runs.
		return record;
	}

	/**
	 * The request data can be a collection of rows, a single row or anything else; in the last
	 * case, rows waiting to be sent are fetched for this adapter.
	 */
	protected List<FileRepository> getSendingFileRepositories(Object adapterRequestData) {

		if (adapterRequestData instanceof Collection) {

			// Copied into a new list, so the removals done by activateSend leave the caller's
			// collection unchanged.
			return new ArrayList<>((Collection<FileRepository>) adapterRequestData);

		} else if (adapterRequestData instanceof FileRepository) {

			List<FileRepository> fileSends = new ArrayList<FileRepository>(1);
			fileSends.add((FileRepository) adapterRequestData);

			return fileSends;
		}

		return fileUtils.getSending(adapter.getAdapterId(), false);
	}

	/**
	 * A failure in the logging activity is only logged at warn level, so it never aborts the
	 * transfer.
	 */
	protected void loggingData(String logCode, AdapterParameter adapterParameter) {

		try {

			loggingActivity.execute(logCode, adapterParameter, null);

		} catch (Throwable t) {

			if (logger.isWarnEnabled()) {

				logger.warn(t.getMessage(), t);
			}
		}
	}

	/**
	 * Hook for a subclass to add fields to the logged parameter; by default it adds nothing.
	 */
	protected void makeLoggingData(boolean isRequestData, AdapterParameter adapterParameter, Record record) {
	}

	/**
	 * Stores the message code and response code of the outgoing record in the transaction context,
	 * then composes it with a file-protocol converter built for this adapter.
	 */
	protected Object composeMessage(Record record) throws IGateException {

		// Checked first because getMessageCode and getResponse throw UnsupportedOperationException
		// when the subclass maps no field for the code.
		if (null != getFieldId(FieldCode.Message)) {

			transactionContextBean.setContext("-Tran-External-Message", getMessageCode(record));
		}

		if (null != getFieldId(FieldCode.Response)) {

			transactionContextBean.setContext("-Tran-Service-Response-Code", getResponse(record));
		}

		MessageConverter messageConverter = MessageBeans.SINGLETON.createFileProtocolConverter(adapter, null);

		messageConverter.compose(record, logger);

		return messageConverter.getComposeValue();
	}

	/**
	 * Builds a converter over the received data and parses it, then records the same context
	 * values as composeMessage.
	 */
	protected Record parseMessage(Object responseData) throws IGateException {

		MessageConverter messageConverter = MessageBeans.SINGLETON.createFileProtocolConverter(adapter, responseData);
		if (sending) {
			messageConverter.parseServiceFileProtocol(service, logger);
		} else {
			messageConverter.parseInterfaceFileProtocol(interfaceMeta, logger);
		}
		Record record = messageConverter.getRecord();

		if (null != getFieldId(FieldCode.Message)) {

			transactionContextBean.setContext("-Tran-External-Message", getMessageCode(record));
		}

		if (null != getFieldId(FieldCode.Response)) {

			transactionContextBean.setContext("-Tran-Service-Response-Code", getResponse(record));
		}

		return record;
	}

	/**
	 * Builds an empty record of the given id through the file-protocol converter, for handlers
	 * that compose outgoing messages.
	 */
	protected Record createRecord(String id) throws IGateException {

		return ((FileProtocolMessageConverter) MessageBeans.SINGLETON.createFileProtocolConverter(adapter, null)).createRecord(id);
	}

	/**
	 * Reads one message into a new parameter tagged with this adapter id. A timeout becomes
	 * EGRT0094 with the timeout flag set and any other failure becomes EGRT0093, and in both cases
	 * the session is marked closing first.
	 */
	protected AdapterParameter readPacket(long timeout) throws IGateException {

		AdapterParameter adapterParameter = new AdapterParameter();
		adapterParameter.setAdapterId(adapter.getAdapterId());

		try {

			readSocket.readResponse(adapterParameter, timeout);

		} catch (SocketTimeoutException ste) {

			readSocket.setClosing();

			IGateConnectorException iGateConnectorException = new IGateConnectorException(readSocket.getConnector(), adapter, ste, "EGRT0094",
					"[EGRT0094] Timeout on reading the session {1} of the connector {0}", new Object[] { readSocket.getConnector().getId(), readSocket.getId() });

			iGateConnectorException.timeout = true;

			throw iGateConnectorException;

		} catch (Throwable t) {

			readSocket.setClosing();

			IGateConnectorException iGateConnectorException;

			if (t instanceof IGateConnectorException) {

				iGateConnectorException = (IGateConnectorException) t;

			} else {

				iGateConnectorException = new IGateConnectorException(readSocket.getConnector(), adapter, t, "EGRT0093",
						"[EGRT0093] Error on reading the session {1} of the connector {0}", new Object[] { readSocket.getConnector().getId(), readSocket.getId() });
			}

			throw iGateConnectorException;
		}

		return adapterParameter;
	}

	/**
	 * Reads raw bytes using the connector's own read timeout, not the multiplied budget from
	 * getReadTimeout; it returns whatever readRaw returns and maps errors the same way readPacket
	 * does.
	 */
	protected int readRawData(byte[] b, int off, int len) throws IGateException {

		try {

			return readSocket.readRaw(b, off, len, true, ((AbstractConnector) readSocket.getConnector()).getReadTimeout());

		} catch (SocketTimeoutException ste) {

			readSocket.setClosing();

			IGateConnectorException iGateConnectorException = new IGateConnectorException(readSocket.getConnector(), adapter, ste, "EGRT0094",
					"[EGRT0094] Timeout on reading the session {1} of the connector {0}", new Object[] { readSocket.getConnector().getId(), readSocket.getId() });

			iGateConnectorException.timeout = true;

			throw iGateConnectorException;

		} catch (Throwable t) {

			readSocket.setClosing();

			IGateConnectorException iGateConnectorException;

			if (t instanceof IGateConnectorException) {

				iGateConnectorException = (IGateConnectorException) t;

			} else {

				iGateConnectorException = new IGateConnectorException(readSocket.getConnector(), adapter, t, "EGRT0093",
						"[EGRT0093] Error on reading the session {1} of the connector {0}", new Object[] { readSocket.getConnector().getId(), readSocket.getId() });
			}

			throw iGateConnectorException;
		}
	}

	/**
	 * Writes one composed message and returns the parameter used, so callers can log it. A timeout
	 * becomes EGRT0097 and any other failure becomes EGRT0096, after the write session is marked
	 * closing.
	 */
	protected AdapterParameter writePacket(Object data) throws IGateException {

		AdapterParameter adapterParameter = new AdapterParameter();
		adapterParameter.setAdapterId(adapter.getAdapterId());
		adapterParameter.setRequestData(data);

		try {

			writeSocket.writeRequest(adapterParameter, 0L);

		} catch (SocketTimeoutException ste) {

			writeSocket.setClosing();

			IGateConnectorException iGateConnectorException = new IGateConnectorException(writeSocket.getConnector(), adapter, ste, "EGRT0097",
					"[EGRT0097] Timeout on writing the session {1} of the connector {0}", new Object[] { writeSocket.getConnector().getId(), writeSocket.getId() });

			iGateConnectorException.timeout = true;

			throw iGateConnectorException;

		} catch (Throwable t) {

			writeSocket.setClosing();

			IGateConnectorException iGateConnectorException;

			if (t instanceof IGateConnectorException) {

				iGateConnectorException = (IGateConnectorException) t;

			} else {

				iGateConnectorException = new IGateConnectorException(writeSocket.getConnector(), adapter, t, "EGRT0096",
						"[EGRT0096] Error on writing the session {1} of the connector {0}", new Object[] { writeSocket.getConnector().getId(), writeSocket.getId() });
			}

			throw iGateConnectorException;
		}

		return adapterParameter;
	}

	/**
	 * Raw-byte counterpart of writePacket; it uses the connector's write timeout and maps errors
	 * the same way.
	 */
	protected void writeRawData(byte[] b, int off, int len) throws IGateException {

		try {

			writeSocket.writeRaw(b, off, len, ((AbstractConnector) writeSocket.getConnector()).getWriteTimeout());

		} catch (SocketTimeoutException ste) {

			writeSocket.setClosing();

			IGateConnectorException iGateConnectorException = new IGateConnectorException(writeSocket.getConnector(), adapter, ste, "EGRT0097",
					"[EGRT0097] Timeout on writing the session {1} of the connector {0}", new Object[] { writeSocket.getConnector().getId(), writeSocket.getId() });

			iGateConnectorException.timeout = true;

			throw iGateConnectorException;

		} catch (Throwable t) {

			writeSocket.setClosing();

			IGateConnectorException iGateConnectorException;

			if (t instanceof IGateConnectorException) {

				iGateConnectorException = (IGateConnectorException) t;

			} else {

				iGateConnectorException = new IGateConnectorException(writeSocket.getConnector(), adapter, t, "EGRT0096",
						"[EGRT0096] Error on writing the session {1} of the connector {0}", new Object[] { writeSocket.getConnector().getId(), writeSocket.getId() });
			}

			throw iGateConnectorException;
		}
	}

	/**
	 * For example, a connector read timeout of 30000 ms with writeRetry 2 gives 90000 ms.
	 */
	protected long getReadTimeout() {

		return ((AbstractConnector) readSocket.getConnector()).getReadTimeout() * (writeRetry + 1);
	}

	/**
	 * Returns the record field id for a code, or null when the protocol has no such field.
	 */
	protected abstract String getFieldId(FieldCode fieldCode);

	/**
	 * An unmapped code throws UnsupportedOperationException, and a checked IGateException from the
	 * record is rethrown wrapped in a RuntimeException.
	 */
	protected Object getField(Record record, FieldCode fieldCode) {

		String fieldId = getFieldId(fieldCode);

		if (null == fieldId) {

			throw new UnsupportedOperationException("FieldCode : " + fieldCode);
		}

		try {

			return record.getFieldValue(fieldId);

		} catch (IGateException e) {

			throw new RuntimeException(e);
		}
	}

	protected void setField(Record record, FieldCode fieldCode, Object value) {

		String fieldId = getFieldId(fieldCode);

		if (null == fieldId) {

			throw new UnsupportedOperationException("FieldCode : " + fieldCode);
		}

		try {

			record.setFieldValue(fieldId, value);

		} catch (IGateException e) {

			throw new RuntimeException(e);
		}
	}

	/**
	 * The typed accessors below cast through getField; the numeric ones accept any Number, and a
	 * null value makes intValue or longValue throw NullPointerException.
	 */
	protected String getMessageCode(Record record) {

		return (String) getField(record, FieldCode.Message);
	}

	protected void setMessageCode(Record record, Object value) {

		setField(record, FieldCode.Message, value);
	}

	protected String getProcessCode(Record record) {

		return (String) getField(record, FieldCode.Process);
	}

	protected void setProcessCode(Record record, Object value) {

		setField(record, FieldCode.Process, value);
	}

	protected String getTransferCode(Record record) {

		return (String) getField(record, FieldCode.Transfer);
	}

	protected void setTransferCode(Record record, Object value) {

		setField(record, FieldCode.Transfer, value);
	}

	protected String getResponse(Record record) {

		return (String) getField(record, FieldCode.Response);
	}

	protected void setResponse(Record record, Object value) {

		setField(record, FieldCode.Response, value);
	}

	protected String getFileDate(Record record) {

		return (String) getField(record, FieldCode.FileDate);
	}

	protected void setFileDate(Record record, Object value) {

		setField(record, FieldCode.FileDate, value);
	}

	protected String getFileName(Record record) {

		return (String) getField(record, FieldCode.FileName);
	}

	protected void setFileName(Record record, Object value) {

		setField(record, FieldCode.FileName, value);
	}

	protected int getFileSequence(Record record) {

		return ((Number) getField(record, FieldCode.FileSequence)).intValue();
	}

	protected void setFileSequence(Record record, Object value) {

		setField(record, FieldCode.FileSequence, value);
	}

	protected long getFileSize(Record record) {

		return ((Number) getField(record, FieldCode.FileSize)).longValue();
	}

	protected void setFileSize(Record record, Object value) {

		setField(record, FieldCode.FileSize, value);
	}

	protected String getFileTransferCode(Record record) {

		return (String) getField(record, FieldCode.FileTransfer);
	}

	protected void setFileTransferCode(Record record, Object value) {

		setField(record, FieldCode.FileTransfer, value);
	}

	protected String getOrganizationCode(Record record) {

		return (String) getField(record, FieldCode.Organization);
	}

	protected void setOrganizationCode(Record record, Object value) {

		setField(record, FieldCode.Organization, value);
	}

	protected String getUserId(Record record) {

		return (String) getField(record, FieldCode.UserId);
	}

	protected void setUserId(Record record, Object value) {

		setField(record, FieldCode.UserId, value);
	}

	protected String getPassword(Record record) {

		return (String) getField(record, FieldCode.Password);
	}

	protected void setPassword(Record record, Object value) {

		setField(record, FieldCode.Password, value);
	}

	protected String getPeer(Record record) {

		return (String) getField(record, FieldCode.Peer);
	}

	protected void setPeer(Record record, Object value) {

		setField(record, FieldCode.Peer, value);
	}

	protected String getTransmit(Record record) {

		return (String) getField(record, FieldCode.Transmit);
	}

	protected void setTransmit(Record record, Object value) {

		setField(record, FieldCode.Transmit, value);
	}

	protected Object getData(Record record) {

		return getField(record, FieldCode.Data);
	}

	protected void setData(Record record, Object value) {

		setField(record, FieldCode.Data, value);
	}

	protected int getDataSize(Record record) {

		return ((Number) getField(record, FieldCode.DataSize)).intValue();
	}

	protected void setDataSize(Record record, Object value) {

		setField(record, FieldCode.DataSize, value);
	}

	protected int getBlockNo(Record record) {

		return ((Number) getField(record, FieldCode.BlockNo)).intValue();
	}

	protected void setBlockNo(Record record, Object value) {

		setField(record, FieldCode.BlockNo, value);
	}

	protected int getSequenceNo(Record record) {

		return ((Number) getField(record, FieldCode.SequenceNo)).intValue();
	}

	protected void setSequenceNo(Record record, Object value) {

		setField(record, FieldCode.SequenceNo, value);
	}

	protected int getMissingCount(Record record) {

		return ((Number) getField(record, FieldCode.MissingCount)).intValue();
	}

	protected void setMissingCount(Record record, Object value) {

		setField(record, FieldCode.MissingCount, value);
	}

	protected Object getMissingSequences(Record record) {

		return getField(record, FieldCode.MissingSequences);
	}

	protected void setMissingSequences(Record record, Object value) {

		setField(record, FieldCode.MissingSequences, value);
	}

	/**
	 * Resolves interfaceMeta from the current fileName, so fileName must be set first.
	 */
	protected void setInterface() throws IGateException {

		setInterface(getFileCode(fileName));
	}

	/**
	 * Maps a file name to the code used for interface recognition; by default the name itself is
	 * the code.
	 */
	protected String getFileCode(String fileName) {

		return fileName;
	}

	/**
	 * Looks up recognition by adapter id and file code. When nothing matches, interfaceMeta
	 * becomes null, and a later receive-side parseMessage gets a null interface.
	 */
	protected void setInterface(String fileCode) throws IGateException {

		InterfaceRecognize interfaceRecognize = interfaceRecognizeManager.getInternal(new RecognizePK(adapter.getAdapterId(), fileCode));

		interfaceMeta = null != interfaceRecognize ? interfaceManager.get(interfaceRecognize.getInterfaceId()) : null;
	}

	/**
	 * Takes the next usable file from the queue, makes it the current fileRepository and puts its
	 * transaction and service ids into the transaction context. Rows that cannot be used are
	 * dropped from the queue, and false means the queue is empty or was never built.
	 */
	protected boolean activateSend() throws IGateException {

		if (null == fileSends) {

			return false;
		}

		FileRepository fileSendInfo;
		FileRepository fileSendInfoLocal;

		// Extracting reloads each row and accepts it only when sending is set or its status is
		// 'W'.
		if (extracting) {

			while (!fileSends.isEmpty()) {

				fileSendInfoLocal = fileUtils.getFileRepository(fileSends.remove(0).getPk());

				if (null != fileSendInfoLocal && (sending || 'W' == fileSendInfoLocal.getFileStatus())) {

					fileSendInfo = fileSendInfoLocal;
					transactionContextBean.setValue("TID", fileSendInfo.getTransactionId());
					transactionContextBean.setValue("SID", fileSendInfo.getInterfaceServiceId());

					fileRepository = fileSendInfo;

					return true;
				}
			}

		} else {

			// Other modes accept a row only when fileUtils.activate returns it.
			while (!fileSends.isEmpty()) {

				fileSendInfoLocal = fileUtils.activate(fileSends.remove(0).getPk(), true);

				if (null != fileSendInfoLocal) {

					fileSendInfo = fileSendInfoLocal;
					transactionContextBean.setValue("TID", fileSendInfo.getTransactionId());
					transactionContextBean.setValue("SID", fileSendInfo.getInterfaceServiceId());

					fileRepository = fileSendInfo;

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Reloads the current row and raises EGAT0049 when its status is 'C'. A failed lookup or a
	 * missing row is ignored, logged only at debug level, so transient read problems do not abort
	 * the transfer.
	 */
	protected void checkReceiveCancel() throws IGateException {

		FileRepository local;

		try {

			local = fileUtils.getFileRepository(fileRepository.getPk());

			if (null == local) {

				return;
			}

		} catch (Throwable t) {

			if (logger.isDebugEnabled()) {

				logger.debug(t.getMessage(), t);
			}

			return;
		}

		if ('C' == local.getFileStatus()) {

			throw new IGateException("EGAT0049", "[EGAT0049] Cancel {1} at {0}", new Object[] { adapter.getAdapterId(), fileRepository.getPk().toString() });
		}
	}

	/**
	 * Same check as checkReceiveCancel, called between send passes in the missing-check flow.
	 */
	protected void checkSendCancel() throws IGateException {

		FileRepository local;

		try {

			local = fileUtils.getFileRepository(fileRepository.getPk());

			if (null == local) {

				return;
			}

		} catch (Throwable t) {

			if (logger.isDebugEnabled()) {

				logger.debug(t.getMessage(), t);
			}

			return;
		}

		if ('C' == local.getFileStatus()) {

			throw new IGateException("EGAT0049", "[EGAT0049] Cancel {1} at {0}", new Object[] { adapter.getAdapterId(), fileRepository.getPk().toString() });
		}
	}

	/**
	 * Creates the row for an incoming file with file mode 'R' and status 'A', tagged with the
	 * interface id when one is resolved. Once saved it becomes fileRepository, so a failure
	 * afterwards lets shutdown move it to 'E'.
	 */
	protected void createReceiveFileRepository(String fileDate, String fileName, int fileSequence, boolean autoIncrease) throws IGateException {

		FileRepository fileRepositoryLocal = new FileRepository();

		fileRepositoryLocal.setPk(new FileRepositoryPK('R', adapter.getAdapterId(), fileDate, fileName, fileSequence));
		fileRepositoryLocal.setFileStatus('A');

		if (null != interfaceMeta) {

			fileRepositoryLocal.setInterfaceServiceId(interfaceMeta.getInterfaceId());
		}

		fileUtils.saveFileRepository(fileRepositoryLocal, autoIncrease);

		fileRepository = fileRepositoryLocal;
	}

	/**
	 * Positions the channel at offset, so reading resumes from there.
	 */
	protected void openReadFileChannel(Path path, long offset) throws IOException {

		fileChannel = FileChannel.open(path, StandardOpenOption.READ);
		fileChannel.position(offset);
	}

	protected void openWriteFileChannel(Path path, long offset) throws IOException {

		// A positive offset resumes an earlier write at that position; offset 0 truncates the file. DSYNC
		// writes the data to storage on each write.
		fileChannel = FileChannel.open(path, StandardOpenOption.WRITE, 0 < offset ? StandardOpenOption.WRITE : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE,
				StandardOpenOption.DSYNC);

		// Writes start at offset; with 0 the file was truncated by the open above.
		fileChannel.position(offset);
	}

	/**
	 * Close errors are only logged at debug level, and the field is cleared, so repeated calls are
	 * harmless.
	 */
	protected void closeFileChannel(Throwable th) {

		if (null != fileChannel) {

			try {

				fileChannel.close();

			} catch (Throwable t) {

				if (logger.isDebugEnabled()) {

					logger.debug(t.getMessage(), t);
				}
			}

			fileChannel = null;
		}
	}

	/**
	 * Acts only when the interface has schedule type 'T' and the current row has status 'D'; it
	 * needs fileRepository to be set whenever interfaceMeta is.
	 */
	protected void updateReservedSchedule() {

		if (null != interfaceMeta && 'T' == interfaceMeta.getScheduleType() && 'D' == fileRepository.getFileStatus()) {

			// Query parameters: the first ten characters of the current time as formatted by
			// PatternUtils.dateFormatConverter followed by a % wildcard, this instance id, the
			// interface id, and type 'I'.
			List<ReservedSchedulePK> list = (List<ReservedSchedulePK>) hibernateTemplate.findByNamedQueryAndNamedParam("reservedSchedule.select.today",
					new String[] { "reserveDateTime", "instanceId", "reserveSchedule", "scheduleType" }, new Object[] {
							PatternUtils.dateFormatConverter.format(System.currentTimeMillis()).substring(0, 10) + "%", IGateInstance.getInstance().getInstanceId(),
							interfaceMeta.getInterfaceId(), 'I' });

			// Marks the first of today's reserved schedules that is not yet done
			for (Iterator<ReservedSchedulePK> iterator = list.iterator(); iterator.hasNext();) {

				ReservedSchedule reservedSchedule = (ReservedSchedule) hibernateTemplate.get(ReservedSchedule.class, iterator.next());

				if (null == reservedSchedule) {

					continue;
				}

				// The continue in case 'D' moves to the next schedule, whereas a schedule that was
				// deleted after the query, and so loads as null, is also skipped.
				switch (reservedSchedule.getExecuteStatus()) {

				case 'D':

					continue;

				default:

					reservedSchedule.setExecuteStatus('D');
					reservedSchedule.setExecuteTimestamp(new Timestamp(System.currentTimeMillis()));
					ReservedSchedule reservedScheduleFinal = reservedSchedule;

					// The update runs in its own log transaction, apart from any transaction of
					// the caller.
					transactionTemplate.execute(new TransactionCallback<Object>() {

						@Override
						public Object doInTransaction(TransactionStatus status) {

							hibernateTemplate.update(reservedScheduleFinal);

							return null;
						}

					});

					break;
				}

				// The break inside the switch only leaves the switch, so this one ends the loop
				// after the first schedule is updated.
				break;
			}
		}
	}

}
