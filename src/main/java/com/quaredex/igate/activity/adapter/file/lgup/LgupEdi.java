/*
 * Runs one file-transfer session over a coded message exchange, either receiving files from a peer
 * or sending queued files to it. open logs in with a 003 message and needs a 030 reply carrying
 * "000"; only then are the two transfer buffers allocated, so every data method depends on a
 * successful open. On receive, each incoming 100 gets a 110 reply, readDataPacket writes raw bytes
 * to disk, and closeFileRecv answers with 130. On send, openFileSend trades 100 for 110,
 * sendNormalData streams the file, and closeFileSend waits for the peer's 130. close sends 007 and
 * needs 070 with "000"; fileRepository carries the current file across these calls and is null
 * when no file is being transferred.
 */
package com.quaredex.igate.activity.adapter.file.lgup;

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
import com.quaredex.imanager.password.Password;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class LgupEdi extends AbstractFileProtocol {
	
	/**
	 * Adapter property for indexOffset; the next two keys are also read as per-request parameters
	 * in open when receiving.
	 */
	public static final String FILE_INDEX_OFFSET = "file.indexOffset";
	public static final String FILE_EXTRACT_FLAG = "file.extract.flag";
	public static final String FILE_EXTRACT_PEER = "file.extract.peer";
	
	public static final String FIELD_START_TIME = "StartTime";
	public static final String FIELD_END_TIME = "EndTime";
	public static final String FIELD_COMMSIZE = "Commsize";
	public static final String FIELD_CONTINUATION = "Continuation";
	
	/**
	 * NXT and END go in the Continuation field of 100 messages; NEW and APP are transfer codes,
	 * and APP asks to resume a partial file.
	 */
	public static final String CODE_NXT = "NXT";
	public static final String CODE_END = "END";
	public static final String CODE_NEW = "NEW";
	public static final String CODE_APP = "APP";

	/**
	 * When true, openFileSend stores the name the peer returns in its 110 reply as the remote
	 * name.
	 */
	protected boolean useRemoteName = true;
	/**
	 * Reply codes, each replaceable in initialize: responseNoFiles ends a receive session quietly,
	 * and the other two are sent in a 110 reply for an unknown or an already received file.
	 */
	protected String responseNoFiles = "005";
	protected String responseInterface = "099";
	protected String responseTransferred = "099";
	
	/**
	 * Count of leading file-name characters used as the file code; zero or less uses the whole
	 * name.
	 */
	protected int indexOffset = 5;
	/**
	 * Sent as the TransferCode of 003 and 007 requests on the receive side.
	 */
	protected String extractMode = "E";
	
	/**
	 * Set from each incoming 100 message; closeFileRecv returns its negation.
	 */
	protected boolean hasNext;
	
    /**
     * Both buffers are sized to writeSocket.getDataMax() in open, so one chunk always fits in
     * either one.
     */
    private ByteBuffer byteBuffer;
    private byte[] dataBuffer;

	public LgupEdi(Activity meta) {
		super(meta, false);
	}
    
	@Override
	protected void initialize(Object... args) throws IGateException {
		// Each field's current value is passed to getProperty as the fallback.
		super.initialize(args);
		
		responseNoFiles = adapter.getProperty("file.response.notExist", responseNoFiles);
		responseInterface = adapter.getProperty("file.response.interface", responseInterface);
		responseTransferred = adapter.getProperty("file.response.transferred", responseTransferred);
		
		indexOffset = adapter.getProperty(FILE_INDEX_OFFSET, indexOffset);
		extractMode = adapter.getProperty(FILE_EXTRACT_FLAG, extractMode);
	}
	
	@Override
	protected boolean open() throws IGateException {
		String peer = null;
		// Receiving uses the request's file date or today's, and the request may override
		// extractMode and name a peer; sending stops before login if activateSend returns false.
		if (!sending) {
			fileDate = adapterParameter.getFileDate();
			if (null == fileDate) {
				// First eight characters of the current time in PatternUtils' standard format.
				fileDate = PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(0, 8);
			}
			extractMode = (String) adapterParameter.getOrDefault(FILE_EXTRACT_FLAG, extractMode);
			peer = adapterParameter.getValueString(FILE_EXTRACT_PEER);
		} else {
			if (false == activateSend()) {
				return false;
			}
		}

		// Only a 030 message that also passes defaultPredicate is accepted as the login reply.
		Record record = sendMessage(create003(peer),
				readed -> defaultPredicate.test(readed)
				&& "030".equals(getMessageCode(readed)));
		String response = getResponse(record);
		// Sending fails on any code but "000"; receiving fails too, except that responseNoFiles
		// (default "005") makes open return false with nothing to receive.
		if (!"000".equals(response)) {
			if (sending || !responseNoFiles.equals(response)) {
				throw new IGateActivityException(getId(), "EGAT0041",
						"[EGAT0041] Invalid response code {1} at {0}", new Object[]{adapter.getAdapterId(), response});
			}
			return false;
		}
		
		byteBuffer = ByteBuffer.allocateDirect(getByteBufferSize());
		dataBuffer = new byte[getDataBufferSize()];

		return true;
	}
	
	@Override
	protected boolean isOpenRecv(Record record) throws IGateException {
		// A 100 message announces the next incoming file.
		return "100".equals(getMessageCode(record));
	}

	@Override
	protected boolean openFileRecv(Record record) throws IGateException {
		String response = null;
		long receivedLength = 0L;
		boolean isAppend = false;

		adapterParameter.setRequestStartTimestamp(new Date());
		fileName = getFileName(record);
		// Any Continuation value other than NXT, including a missing one, marks this file as the
		// last.
		hasNext = CODE_NXT.equals(record.getFieldValue("BODY\\" + FIELD_CONTINUATION));
		isAppend = CODE_APP.equals(getTransferCode(record));
		
		// 인터페이스 파일의 중복 여부 확인
		fileRepository = fileUtils.getFileRepository(new FileRepositoryPK(
				'R', adapter.getAdapterId(), fileDate, fileName, fileSequence));
		// Three cases: no stored row means a new file, a received row means a duplicate, and any
		// other row is a partial file that may be resumed.
		if (null == fileRepository) {
			setInterface();
			// An unknown file is logged and passed to ExceptionManager but not thrown;
			// fileRepository stays null, so the reply carries responseInterface and the data and
			// close steps skip this file.
			if (null == interfaceMeta && !unknownInterfaceMode) {
				response = responseInterface;
				IGateActivityException iGateActivityException =  new IGateActivityException(getId(), "EGAT0047",
						"[EGAT0047] Unrecognized file {1} at {0}", new Object[]{adapter.getAdapterId(), fileName});
				if (logger.isWarnEnabled()) {
					logger.warn(iGateActivityException.getMessage(), iGateActivityException);
				}
				ExceptionManager.handleException(iGateActivityException);
			} else {
				createReceiveFileRepository(fileDate, fileName, fileSequence, false);
				
				// 파일크기
				fileRepository.setFileLength(getFileSize(record));
				fileUtils.updateLength(fileRepository);
			}
		} else if (fileRepository.isReceived()) {
			// Duplicate: report the stored length and drop fileRepository so no data is written
			// and no log is saved.
			response = responseTransferred;
			receivedLength = fileRepository.getFileLength();
			isAppend = true;
			fileRepository = null;
		} else {
			// A size different from the stored one makes the partial data useless, so the offset
			// goes back to zero.
			if (fileRepository.getFileLength() != getFileSize(record)) { // 파일크기가 다르면 처음부터 받는다.
				fileRepository.setFileLength(getFileSize(record));
				fileUtils.updateLength(fileRepository);
				fileRepository.setFileOffset(0L);
			}
			// Restore the interface and transaction id of the stored row so the resumed file stays
			// under its first transaction.
			interfaceMeta = null != fileRepository.getInterfaceServiceId() ?
					(Interface) interfaceManager.get(fileRepository.getInterfaceServiceId()) : null;
			transactionContextBean.setValue("TID", fileRepository.getTransactionId()); // trxId 변경
		}
		
		if (null == response) {
			transactionContextBean.setValue("IID", fileRepository.getInterfaceServiceId());
			
			fileRepository.setFileStatus('A'); // 파일상태
			fileUtils.updateStatus(fileRepository, false);

			// 파일채널의 시작위치 설정
			if (false == continueMode || false == isAppend) {
				fileRepository.setFileOffset(0L);
			}
			try {
				openWriteFileChannel(new File(fileRepository.getFilePath()).toPath(), fileRepository.getFileOffset());
	        } catch (IOException ioe) {
	            throw new IGateActivityException(getId(), ioe, "EGCM0011", 
	            		"[EGCM0011] IO Error at file {0} : {1}", new Object[]{fileRepository.getFilePath(), ioe.toString()});
	        }
			
			// 파일전송 응답
			receivedLength = isAppend ? fileRepository.getFileOffset() : fileRepository.getFileLength();
			response = "000";
		}
		
		// create110 rewrites the incoming record itself, so the reply echoes its other fields.
		writeMessage(create110(response, receivedLength, record));

		// 파일로그
		if (null != fileRepository) {
			fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
		}

		return true; // success
	}

	@Override
	protected void readDataPacket() throws IGateException {
		if (null == fileRepository) {
			return;
		}
		long lastUpdate = 0L;
		long length;
		// Each pass writes one chunk and takes the new offset from the channel position, so the
		// loop ends once offset reaches length.
		while (0L < (length = fileRepository.getFileLength() - fileRepository.getFileOffset())) {
			checkReceiveCancel();
			readDataToBuffer(dataBuffer, length, byteBuffer);
	        try {
				NIOUtils.writeFully(fileChannel, byteBuffer);
				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", 
						"[EGCM0011] IO Error at file {0} : {1}", new Object[]{fileRepository.getFilePath(), ioe.toString()});
			}
			// 주기적으로 오프셋 업데이트
			long now = System.currentTimeMillis();
			// The stored offset is written at most about once a second while streaming, then once
			// more after the loop ends.
			if (lastUpdate + 1000L <= now) {
				fileUtils.updateOffset(fileRepository);
				lastUpdate = now;
			}
		}
		fileUtils.updateOffset(fileRepository);
	}
	
	@Override
	protected boolean closeFileRecv() throws IGateException {
		// The channel is closed even when the file was refused or was a duplicate.
		closeFileChannel(null);
		if (null != fileRepository) {
			fileRepository.setFileStatus('D');
			fileUtils.updateStatus(fileRepository, true);
			
			// The 130 reply reports the final offset as the file size.
			writeMessage(create130());
			
			adapterParameter.setRequestEndTimestamp(new Date());
			fileUtils.saveFileLog(true, adapterParameter, fileRepository, null); // 파일로그
			fileRepository = null;
		}
		
		// True when the last 100 message did not say NXT, so no more files follow.
		return !hasNext;  // end of file list
	}
	
	@Override
	protected boolean openFileSend() throws IGateException {
		adapterParameter.setRequestStartTimestamp(new Date());
		// fileRepository must already hold the row to send; it is used without a null check.
		service = (Service) serviceManager.get(fileRepository.getInterfaceServiceId());
		
		// 파일정보
		fileDate = fileRepository.getPk().getFileDate();
		fileName = fileRepository.getPk().getFileName();
		
		Record record = sendMessage(create100(),
				readed -> defaultPredicate.test(readed)
						&& "110".equals(getMessageCode(readed)));
		String response = getResponse(record);
		// A refused file is marked 'E' with its delivery count raised, logged and handed to
		// ExceptionManager; false is returned instead of throwing.
		if (!"000".equals(response)) { // 실패
			fileRepository.setFileStatus('E');   // 파일상태 : 에러 (재전송대상)
			fileUtils.updateStatusWithDeliveryCount(fileRepository);
			
			IGateActivityException iGateActivityException =  new IGateActivityException(getId(), "EGAT0041",
					"[EGAT0041] Invalid response code {1} at {0}", new Object[]{adapter.getAdapterId(), response});
			if(logger.isWarnEnabled()) {
				logger.warn(iGateActivityException.getMessage(), iGateActivityException);
			}
			ExceptionManager.handleException(iGateActivityException);
			
			fileUtils.saveFileLog(false, adapterParameter, fileRepository, iGateActivityException); // 파일로그
			fileRepository = null;
			
			return false; // fail
		}
		
		// 파일전송시 append(이어하기)여부 확인
		if(CODE_APP.equals(getTransferCode(record))) { // 이어하기
			fileRepository.setFileOffset(getFileSize(record));
		} else {
			fileRepository.setFileOffset(0L);
		}
		// remoteName으로 변경
		if (useRemoteName) {
			fileRepository.setFileRemoteName(getFileName(record));
			fileUtils.updateRemoteName(fileRepository);
		}
		
		try {
			openReadFileChannel(new File(fileRepository.getFilePath()).toPath(), fileRepository.getFileOffset());
        } catch (IOException ioe) {
            throw new IGateActivityException(getId(), ioe, "EGCM0011", 
            		"[EGCM0011] IO Error at file {0} : {1}", new Object[]{fileRepository.getFilePath(), ioe.toString()});
        }
		
		fileUtils.saveFileLog(false, adapterParameter, fileRepository, null); // 파일로그
		
		return true; // success
	}
	
	@Override
	protected void sendNormalData() throws IGateException {
		if (null == fileRepository) {
			return;
		}
		long lastUpdate = 0L;
		long length;
		// Example: with capacity 4096 and 1000 bytes left, the limit becomes 1000 so the read
		// never goes past the file length.
		while (0L < (length = fileRepository.getFileLength() - fileRepository.getFileOffset())) {
			checkSendCancel();
			try {
				if (length < byteBuffer.capacity()) {
					byteBuffer.position(0);
					byteBuffer.limit((int)length);
				} else {
					byteBuffer.clear();
				}
				NIOUtils.readFully(fileChannel, byteBuffer);
				// Flip so writeDataToSocket sees exactly the bytes just read.
				byteBuffer.flip();
				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", 
						"[EGCM0011] IO Error at file {0} : {1}", new Object[]{fileRepository.getFilePath(), ioe.toString()});
			}
			writeDataToSocket(dataBuffer, byteBuffer);
			// 주기적으로 오프셋 업데이트
			long now = System.currentTimeMillis();
			if (lastUpdate + 1000L <= now) {
				fileUtils.updateOffset(fileRepository);
				lastUpdate = now;
			}
		}
		fileUtils.updateOffset(fileRepository);
	}

	@Override
	protected boolean closeFileSend() throws IGateException {
		IGateActivityException exception = null;
		
		if (null != fileRepository) {
			closeFileChannel(null);
			
			// 파일전송종료
			Record record = readMessage(readed -> defaultPredicate.test(readed) && "130".equals(getMessageCode(readed)));
			String response = getResponse(record);
			if (!"000".equals(response)) { // 실패
				fileRepository.setFileStatus('E');   // 파일상태 : 에러 (재전송대상)
				fileUtils.updateStatusWithDeliveryCount(fileRepository);
				exception = new IGateActivityException(getId(), "EGAT0041",
						"[EGAT0041] Invalid response code {1} at {0}", new Object[]{adapter.getAdapterId(), response});
				if(logger.isWarnEnabled()) {
					logger.warn(exception.getMessage(), exception);
				}
				ExceptionManager.handleException(exception);
			} else {
				fileRepository.setFileStatus('D');
				fileUtils.updateStatus(fileRepository, true);
			}
			
			adapterParameter.setRequestEndTimestamp(new Date());
			fileUtils.saveFileLog(true, adapterParameter, fileRepository, exception); // 파일로그
			fileRepository = null;
		}
		
		// True ends sending after an error, when manyMode is off, or when activateSend returns
		// false.
		return null != exception || !manyMode || !activateSend();
	}
	
	@Override
	protected boolean isClose(Record record) throws IGateException {
		// End of session is never detected from an incoming message here.
		return false;
	}

	@Override
	protected void close() throws IGateException {
		// Sent on both sides; the session ends with an exception unless the 070 reply carries
		// "000".
		Record record = sendMessage(create007(),
				readed -> defaultPredicate.test(readed) && "070".equals(getMessageCode(readed)));
		
		String response = getResponse(record);
		if (!"000".equals(response)) { // 실패
			throw new IGateActivityException(getId(), "EGAT0041",
					"[EGAT0041] Invalid response code {1} at {0}", new Object[]{adapter.getAdapterId(), response});
		}
	}

	@Override
	protected String getFieldId(FieldCode fieldCode) {
		// Maps each logical field to its record path; any code not listed returns null.
		switch (fieldCode) {
		case Message:
			return "HEAD\\MessageCode";
		case Response:
			return "HEAD\\ResponseCode";
		case UserId:
			return "BODY\\UserId";
		case Password:
			return "BODY\\Password";
		case FileTransfer:
			return "BODY\\FileTransfer";
		case FileName:
			return "BODY\\FileName";
		case FileSize:
			return "BODY\\FileSize";
		case Peer:
			return "BODY\\Peer";
		case Transfer:
			return "BODY\\TransferCode";
		}
		return null;
	}
	
	@Override
	protected String getFileName(Record record) {
		// Trailing whitespace is removed before the name is used as a repository key or remote
		// name.
		return StringUtils.stripEnd(super.getFileName(record), null);
	}
	
	@Override
	protected String getFileCode(String fileName) {
		// Example: indexOffset 5 and name "ABCDEXYZ.txt" give "ABCDE"; a name shorter than
		// indexOffset throws.
		return 0 < indexOffset ? fileName.substring(0, indexOffset) : fileName;
	}
	
	protected int getByteBufferSize() {
		return writeSocket.getDataMax();
	}

	protected int getDataBufferSize() {
		return writeSocket.getDataMax();
	}

	// 데이터 읽기
	protected void readDataToBuffer(byte[] buffer, long length, ByteBuffer dataBuffer) throws IGateException {
		dataBuffer.clear();
		// Requests the smaller of buffer size and remaining length; the int cast runs only when
		// length is below buffer.length, so it cannot overflow.
		dataBuffer.put(buffer, 0, readRawData(buffer, 0, buffer.length < length ? buffer.length : (int) length));
		dataBuffer.flip();
	}

	// 데이터 쓰기
	protected void writeDataToSocket(byte[] buffer, ByteBuffer dataBuffer) throws IGateException {
		// Copies limit bytes from position zero, which holds after the flip in sendNormalData.
		dataBuffer.get(buffer, 0, dataBuffer.limit());
		writeRawData(buffer, 0, dataBuffer.limit());
	}
	
	/**
	 * The password is decrypted and set only when its property is not blank.
	 */
	protected Record create003(String peer) throws IGateException {
		Record record = createRecord("003");
		setHeader(record, "003", null);
		setUserId(record, adapter.getProperty("file.userId", (String) null));
		if (!StringUtils.isBlank(adapter.getProperty("file.password", (String) null))) {
			setPassword(record, Password.decrypt(adapter.getProperty("file.password", (String) null)));
		}
		if (sending) {
			setFileTransferCode(record, "SD");
			setFileName(record, "");
		} else {
			setFileTransferCode(record, "RD");
			if (null != adapterParameter.getFileName()) {
				setFileName(record, adapterParameter.getFileName());
			}
			setTransferCode(record, extractMode);
			// The time window spans the whole fileDate, from "0000" to "2359" appended to it.
			record.setFieldValue("BODY\\StartTime", 
					fileDate + "0000");
			record.setFieldValue("BODY\\EndTime", 
					fileDate + "2359");
			setPeer(record, peer);
		}
		// Advertises the largest data chunk this side will send.
		record.setFieldValue("BODY\\Commsize", 
				writeSocket.getDataMax());

		return record;
	}
	
	protected Record create100() throws IGateException {
		Record record = createRecord("100");
		setHeader(record, "100", null);
		// APP is asked for only with a stored remote name and continueMode on; otherwise a new
		// file with an empty name.
		if (null != fileRepository.getFileRemoteName() && continueMode) { // 이어하기(resume)
			setFileName(record, fileRepository.getFileRemoteName());
			setTransferCode(record, CODE_APP);
		} else {
			setFileName(record, "");
			setTransferCode(record, CODE_NEW);
		}
		setFileSize(record, fileRepository.getFileLength());
		setPeer(record, adapter.getProperty("file.userId", (String) null));
		record.setFieldValue("BODY\\Continuation", 
				manyMode && !fileSends.isEmpty() ? CODE_NXT : CODE_END);
		return record;
	}

	/**
	 * Changes and returns the given record rather than building a new one.
	 */
	protected Record create110(String resCode, long fileSize, Record record) throws IGateException {
		setHeader(record, "110", resCode);
		setFileSize(record, fileSize);
		return record;
	}

	protected Record create130() throws IGateException {
		Record record = createRecord("130");
		setHeader(record, "130", "000");
		setFileName(record, fileName);
		setFileSize(record, fileRepository.getFileOffset());
		return record;
	}
	/**
	 * Built like create003 but without Peer and Commsize.
	 */
	protected Record create007() throws IGateException {
		Record record = createRecord("007");
		setHeader(record, "007", null);
		setUserId(record, adapter.getProperty("file.userId", (String) null));
		if (!StringUtils.isBlank(adapter.getProperty("file.password", (String) null))) {
			setPassword(record, Password.decrypt(adapter.getProperty("file.password", (String) null)));
		}
		if (sending) {
			setFileTransferCode(record, "SD");
			setFileName(record, "");
		} else {
			setFileTransferCode(record, "RD");
			if (null != adapterParameter.getFileName()) {
				setFileName(record, adapterParameter.getFileName());
			}
			setTransferCode(record, extractMode);
			record.setFieldValue("BODY\\StartTime", 
					fileDate + "0000");
			record.setFieldValue("BODY\\EndTime", 
					fileDate + "2359");
		}
		return record;
	}

	/**
	 * Requests pass a null response code; replies pass their result code.
	 */
	protected void setHeader(Record record, String kind, String resCode) throws IGateException {
		setMessageCode(record, kind);
		setResponse(record, resCode);
	}
}
