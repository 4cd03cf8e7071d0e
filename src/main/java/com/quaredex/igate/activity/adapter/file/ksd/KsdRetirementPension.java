/*
 * Implements a file transfer protocol in which each file travels as an H000 header message
 * carrying its name and size, then raw data bytes, then a T000 trailer message. On the receiving
 * side, open parses the first incoming message: H000 starts a file and ACKS is answered with ACKR.
 * openFileRecv replies with the offset to resume from, readDataPacket writes the incoming bytes to
 * the file, and closeFileRecv checks the byte count. On the sending side, openFileSend,
 * sendNormalData and closeFileSend mirror those steps. Both sides share the fileRepository record,
 * whose offset is saved as bytes move, and two chunk buffers sized in open.
 */
package com.quaredex.igate.activity.adapter.file.ksd;

import com.quaredex.igate.activity.adapter.file.AbstractFileProtocol;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.util.NIOUtils;
import com.quaredex.igate.util.PatternUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

public class KsdRetirementPension extends AbstractFileProtocol {

	/**
	 * Property key for the response code sent in T000 when the received byte count differs from
	 * the declared size.
	 */
	public static final String FILE_RESPONSE_FILE = "file.response.file";

	/**
	 * Response code sent in the H000 reply when a new file matches no interface. Default "9999",
	 * overridable by "file.response.interface".
	 */
	protected String responseInterface = "9999";

	protected String responseFile = "9999";

	/**
	 * Direct buffer that stages one chunk between the socket and the file channel, allocated in
	 * open.
	 */
	private ByteBuffer byteBuffer;

	/**
	 * Heap array of the same capacity, because readRawData and writeRawData work on arrays.
	 */
	private byte[] dataBuffer;

	public KsdRetirementPension(Activity meta) {
		super(meta, false);
		writeRetry = 4;
	}

	@Override
	protected void initialize(Object... args) throws IGateException {
		// The superclass is initialized first, and the current field values are the defaults when
		// a property is absent.
		super.initialize(args);
		responseInterface = adapter.getProperty("file.response.interface", responseInterface);
		responseFile = adapter.getProperty(FILE_RESPONSE_FILE, responseFile);
	}

	@Override
	protected boolean open() throws IGateException {
		// Receiving side: the first message is already in the request data. The finally block logs
		// it even when parsing throws, in which case record is still null.
		if (!sending) {
			Record record = null;
			try {
				record = parseMessage(adapterParameter.getRequestData());
			} finally {
				if (null != loggingActivity) {
					adapterParameter.setResponseData(adapterParameter.getRequestData());
					adapterParameter.setResponseStartTimestamp(adapterParameter.getRequestStartTimestamp());
					adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestEndTimestamp());
					makeLoggingData(false, adapterParameter, record);
					loggingData("IFR", adapterParameter);
				}
			}
			// For H000 the record is stored for the header handling below. For ACKS the peer is
			// acknowledged with ACKR, code 0000 and size 0, and false means no transfer opens. Any
			// other code is rejected.
			String kind = getMessageCode(record);
			switch (kind) {
				case "H000":
					setReceivedRecord(record);
					break;
				case "ACKS":
					fileName = getFileName(record);
					writeMessage(createMessage("ACKR", "0000", 0));
					return false;
				default:
					throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", adapter.getAdapterId(), "open", kind);
			}
		} else if (!activateSend()) {
			return false;
		}
		// Chunk size is the data maximum of whichever socket this side uses.
		byteBuffer = ByteBuffer.allocateDirect(sending ? writeSocket.getDataMax() : readSocket.getDataMax());
		dataBuffer = new byte[byteBuffer.capacity()];
		return true;
	}

	@Override
	protected boolean isOpenRecv(Record record) throws IGateException {
		return "H000".equals(getMessageCode(record));
	}

	@Override
	protected boolean openFileRecv(Record record) throws IGateException {
		// Defaults: success code and resume offset 0.
		String responseCode = "0000";
		long responseLength = 0;
		adapterParameter.setRequestStartTimestamp(new Date());
		fileDate = getFileDate(record);
		fileName = getFileName(record);
		// look up an existing receive record
		fileRepository = fileUtils.getFileRepository(new FileRepositoryPK('R', adapter.getAdapterId(), fileDate, fileName, fileSequence));
		if (null == fileRepository) {
			setInterface();
			// Unknown files are refused only when unknownInterfaceMode is off. The reply then
			// carries responseInterface with length 0, fileRepository stays null, and the method
			// returns false.
			if (null == interfaceMeta && !unknownInterfaceMode) {
				responseCode = responseInterface;
				IGateActivityException iGateActivityException = new IGateActivityException(getId(), "EGAT0047", "[EGAT0047] Unrecognized file {1} at {0}", adapter.getAdapterId(), fileName);
				if (logger.isWarnEnabled()) {
					logger.warn(iGateActivityException.getMessage(), iGateActivityException);
				}
				ExceptionManager.handleException(iGateActivityException);
			} else {
				createReceiveFileRepository(fileDate, fileName, fileSequence, false);
				fileRepository.setFileLength(getFileSize(record));
				fileUtils.updateLength(fileRepository);
			}
		} else if (fileRepository.isReceived()) {
			responseLength = fileRepository.getFileLength();
		} else {
			// A partial earlier attempt with a changed declared size restarts from 0. Otherwise
			// the stored offset is kept for resuming.
			if (fileRepository.getFileLength() != getFileSize(record)) {
				fileRepository.setFileLength(getFileSize(record));
				fileUtils.updateLength(fileRepository);
				fileRepository.setFileOffset(0L);
			}
			interfaceMeta = null != fileRepository.getInterfaceServiceId() ? (Interface) interfaceManager.get(fileRepository.getInterfaceServiceId()) : null;
			transactionContextBean.setValue("TID", fileRepository.getTransactionId());
		}
		// process
		if (null != fileRepository && !fileRepository.isReceived()) {
			transactionContextBean.setValue("IID", fileRepository.getInterfaceServiceId());
			fileRepository.setFileStatus('A');
			fileUtils.updateStatus(fileRepository, false);
			// Without continueMode every attempt restarts at 0, even for a partial file.
			if (!continueMode) {
				fileRepository.setFileOffset(0L);
			}
			try {
				openWriteFileChannel(new File(fileRepository.getFilePath()).toPath(), fileRepository.getFileOffset());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			// The reply's size is where the sender resumes. Example: 4000 of 10000 bytes written
			// earlier with continueMode on, so H000 answers 4000 and the sender's openFileSend
			// starts reading at byte 4000.
			responseLength = fileRepository.getFileOffset();
		}
		// response
		writeMessage(createMessage("H000", responseCode, responseLength));
		if (null != fileRepository && !fileRepository.isReceived()) {
			fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
		}
		// True whenever a record exists, including the already-received case.
		return null != fileRepository;
	}

	@Override
	protected void readDataPacket() throws IGateException {
		if (fileRepository.isReceived()) {
			return;
		}
		long lastUpdate = 0L;
		long length;
		// Loops until the offset reaches the declared length. Each pass reads at most one buffer.
		// Example: 10000 bytes with a 4096 buffer gives chunks of 4096, 4096 and 1808.
		while (0L < (length = fileRepository.getFileLength() - fileRepository.getFileOffset())) {
			checkReceiveCancel();
			copyDataToBuffer(dataBuffer, length, byteBuffer);
			try {
				NIOUtils.writeFully(fileChannel, byteBuffer);
				// The offset follows the channel position after each write.
				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			long now = System.currentTimeMillis();
			// The stored offset is updated at most about once a second, with a final update after
			// the loop.
			if (lastUpdate + 1000 <= now) {
				fileUtils.updateOffset(fileRepository);
				lastUpdate = now;
			}
		}
		fileUtils.updateOffset(fileRepository);
	}

	@Override
	protected boolean closeFileRecv() throws IGateException {
		closeFileChannel(null);
		// Waits for a record that passes the default check and carries T000.
		Record record = readMessage((readed) -> defaultPredicate.test(readed) && "T000".equals(getMessageCode(readed)));
		if (fileRepository.isReceived()) { // 재수신
			// The stored length is echoed. Status is left alone and fileRepository is not cleared.
			writeMessage(createMessage("T000", "0000", fileRepository.getFileLength()));
		} else {
			Throwable throwable = null;
			String responseCode;
			// Bytes written must equal the size in the trailer, not the header. On a mismatch the
			// status is E, responseFile is returned, and the error is handed to ExceptionManager.
			if (fileRepository.getFileOffset() == getFileSize(record)) {
				fileRepository.setFileStatus('D');
				fileUtils.updateStatus(fileRepository, true);
				updateReservedSchedule();
				responseCode = "0000";
			} else {
				fileRepository.setFileStatus('E');
				fileUtils.updateStatus(fileRepository, true);
				responseCode = responseFile;
				throwable = new IGateActivityException(getId(), "EGAT0046", "[EGAT0046] Invalid File Size {2} of {1} at {0}", adapter.getAdapterId(), fileRepository.getPk().getFileName(), Long.toString(getFileSize(record)));
				if (logger.isWarnEnabled()) {
					logger.warn(throwable.getMessage(), throwable);
				}
				ExceptionManager.handleException(throwable);
			}
			writeMessage(createMessage("T000", responseCode, fileRepository.getFileOffset()));
			adapterParameter.setRequestEndTimestamp(new Date());
			fileUtils.saveFileLog(true, adapterParameter, fileRepository, throwable);
			// Clearing the record readies the adapter for the next file.
			fileRepository = null;
		}
		return true;
	}

	@Override
	protected boolean openFileSend() throws IGateException {
		// request
		adapterParameter.setRequestStartTimestamp(new Date());
		service = (Service) serviceManager.get(fileRepository.getInterfaceServiceId());
		fileDate = fileRepository.getPk().getFileDate();
		fileName = fileRepository.getPk().getFileName();
		// H000 announces the full length. The peer's H000 reply carries its response code and the
		// offset it already holds.
		Record record = sendMessage(createMessage("H000", "0000", fileRepository.getFileLength()), (readed) -> defaultPredicate.test(readed) && "H000".equals(getMessageCode(readed)));
		// response
		String response = getResponse(record);
		// A non-0000 reply marks the file E, updates it with its delivery count, logs it, and ends
		// this file without sending data.
		if (!"0000".equals(response)) {
			fileRepository.setFileStatus('E');
			fileUtils.updateStatusWithDeliveryCount(fileRepository);
			IGateActivityException iGateActivityException = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), response);
			if (logger.isWarnEnabled()) {
				logger.warn(iGateActivityException.getMessage(), iGateActivityException);
			}
			ExceptionManager.handleException(iGateActivityException);
			fileUtils.saveFileLog(false, adapterParameter, fileRepository, iGateActivityException);
			fileRepository = null;
			return false;
		}
		// process
		fileRepository.setFileOffset(getFileSize(record));
		try {
			openReadFileChannel(new File(fileRepository.getFilePath()).toPath(), fileRepository.getFileOffset());
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
		}
		fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
		return true;
	}

	@Override
	protected void sendNormalData() throws IGateException {
		long lastUpdate = 0L;
		long length;
		// Each pass reads at most one buffer from the file and sends it raw. The offset is saved
		// at most about once a second, with a final update after the loop.
		while (0L < (length = fileRepository.getFileLength() - fileRepository.getFileOffset())) {
			checkSendCancel();
			try {
				copyFileToBuffer(length, byteBuffer);
				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			// The buffer limit is the count just read, so only those bytes are copied and sent.
			byteBuffer.get(dataBuffer, 0, byteBuffer.limit());
			writeRawData(dataBuffer, 0, byteBuffer.limit());
			long now = System.currentTimeMillis();
			if (lastUpdate + 1000 <= now) {
				fileUtils.updateOffset(fileRepository);
				lastUpdate = now;
			}
		}
		fileUtils.updateOffset(fileRepository);
	}

	@Override
	protected boolean closeFileSend() throws IGateException {
		closeFileChannel(null);
		// The peer must echo the full length in its T000 reply. Any other size marks the file E
		// with its delivery count.
		Record record = sendMessage(createMessage("T000", "0000", fileRepository.getFileLength()), (readed) -> defaultPredicate.test(readed) && "T000".equals(getMessageCode(readed)));
		IGateActivityException exception = null;
		if (fileRepository.getFileLength() != getFileSize(record)) {
			fileRepository.setFileStatus('E');
			fileUtils.updateStatusWithDeliveryCount(fileRepository);
			exception = new IGateActivityException(getId(), "EGAT0046", "[EGAT0046] Invalid File Size {2} of {1} at {0}", adapter.getAdapterId(), fileRepository.getPk().getFileName(), Long.toString(getFileSize(record)));
			if (logger.isWarnEnabled()) {
				logger.warn(exception.getMessage(), exception);
			}
			ExceptionManager.handleException(exception);
		} else {
			fileRepository.setFileStatus('D');
			fileUtils.updateStatus(fileRepository, true);
		}
		adapterParameter.setRequestEndTimestamp(new Date());
		fileUtils.saveFileLog(true, adapterParameter, fileRepository, exception);
		fileRepository = null;
		// Returns true if the size check failed or if activateSend reports nothing more.
		// activateSend is called only on success.
		return null != exception || !activateSend();
	}

	@Override
	protected boolean isClose(Record record) throws IGateException {
		// No received record is treated as closing the session.
		return false;
	}

	@Override
	protected String getFieldId(FieldCode fieldCode) {
		// Maps generic field codes to this record layout's field ids.
		switch (fieldCode) {
			case Message:
				return "MessageCode";
			case Response:
				return "ResponseCode";
			case FileName:
				return "FileName";
			case FileSize:
				return "FileSize";
			default:
				return null;
		}
	}

	@Override
	protected String getFileDate(Record record) {
		// The date comes from the current clock, first eight characters of the standard format.
		// The record is ignored.
		return PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(0, 8);
	}

	protected void copyDataToBuffer(byte[] buffer, long length, ByteBuffer dataBuffer) throws IGateException {
		// Reads at most min(array length, remaining) raw bytes. Only the count actually returned
		// is put, then the buffer is flipped for writing to the file.
		dataBuffer.clear();
		dataBuffer.put(buffer, 0, readRawData(buffer, 0, buffer.length < length ? buffer.length : (int) length));
		dataBuffer.flip();
	}

	protected void copyFileToBuffer(long length, ByteBuffer dataBuffer) throws IOException {
		// When less than a buffer remains, the limit is cut to the remainder so the last read
		// stops at the declared length.
		if (length < dataBuffer.capacity()) {
			dataBuffer.position(0);
			dataBuffer.limit((int) length);
		} else {
			dataBuffer.clear();
		}
		NIOUtils.readFully(fileChannel, dataBuffer);
		dataBuffer.flip();
	}

	protected Record createMessage(String tranCode, String resCode, long fileSize) throws IGateException {
		// The file name comes from the fileName field, so it must be set before a message is
		// built.
		Record record = createRecord(null);
		setMessageCode(record, tranCode);
		setResponse(record, resCode);
		setFileName(record, fileName);
		setFileSize(record, fileSize);
		return record;
	}
}
