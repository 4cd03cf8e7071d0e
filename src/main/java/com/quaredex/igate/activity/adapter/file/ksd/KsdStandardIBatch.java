package com.quaredex.igate.activity.adapter.file.ksd;

import com.quaredex.igate.activity.adapter.file.AbstractFileProtocol;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.ISocketSession;
import com.quaredex.igate.util.NIOUtils;
import com.quaredex.igate.util.PacketUtils;
import com.quaredex.igate.util.PatternUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

/**
 * KSD Table-E 의 표준형 표준 부분 송수신 일괄전송 기록
 * <pre>
 * file.response.interface		서비스 없거나 인터페이스 없을때
 * file.response.dataCount		파일 데이터의 묶음 수 또는 데이터 길이 불일치
 * file.response.notOpen		전송 개시 이전 파일 송수신 요청
 * file.response.closed			전송 종료 이후 파일 송수신 요청
 * file.response.missing		파일 데이터 일부 손실
 * file.response.duplicate		파일 중복 송수신 (데이터 중복)
 * file.response.transferred	전송완료된 파일 재전송
 * file.blocking				데이터 단위 처리 여부
 * </pre>
 **/
public class KsdStandardIBatch
extends AbstractFileProtocol
{
	public static final String FILE_BLOCKING = "file.blocking", FILE_RESPONSE_DATA_COUNT = "file.response.dataCount",
			FILE_RESPONSE_NOT_OPEN = "file.response.notOpen", FILE_RESPONSE_CLOSED = "file.response.closed",
			FILE_RESPONSE_MISSING = "file.response.missing", FILE_RESPONSE_DUPLICATE = "file.response.duplicate";
	
	protected static final String PRPT_OPEN = "KSD.Open";

	protected String responseDataCount = "02", responseNotOpen = "03", responseClosed = "04",
			responseMissing = "05", responseDuplicate = "06", responseTransferred = "09",
			responseInterface = "96";
	protected int seqLen = 8, seqNo, recordLength, recordCount;
	// 블럭 모드 (ACK 블럭 단위 보내기), 송신 시에만 블럭 모드 아닐때 `recordCount` 값 1 된다!!!
	protected boolean blocking = true;

	private ByteBuffer dataBuffer;

	/**
	 * Fixed protocol settings: four write retries, and the data area starts after a 61-byte
	 * header. That offset also caps the record size and sets how many bytes of header are kept for
	 * logging.
	 */
	public KsdStandardIBatch(Activity meta) {
		super(meta, false);
		writeRetry = 4;
		dataOffset = 61;
	}

	/**
	 * Response codes and the blocking flag can each be overridden by an adapter property. The
	 * field values serve as defaults.
	 */
	@Override
	protected void initialize(Object... args)
	throws IGateException
	{
		super.initialize(args);
		responseDataCount = adapter.getProperty(FILE_RESPONSE_DATA_COUNT, responseDataCount);
		responseNotOpen = adapter.getProperty(FILE_RESPONSE_NOT_OPEN, responseNotOpen);
		responseClosed = adapter.getProperty(FILE_RESPONSE_CLOSED, responseClosed);
		responseMissing = adapter.getProperty(FILE_RESPONSE_MISSING, responseMissing);
		responseDuplicate = adapter.getProperty(FILE_RESPONSE_DUPLICATE, responseDuplicate);
		responseTransferred = adapter.getProperty("file.response.transferred", responseTransferred);
		responseInterface = adapter.getProperty("file.response.interface", responseInterface);
		blocking = adapter.getProperty(FILE_BLOCKING, blocking);
	}

	@Override
	protected boolean open()
	throws IGateException
	{
		/*--------------------------------
			송신
				개시 상태 아니면 준비완료 요청 후 전송개시
		--------------------------------*/
		if (sending) {
			// The open state is stored on the socket, not the activity, so one ready handshake
			// covers every file sent over the same connection.
			Boolean openFlag = (Boolean) writeSocket.getProperty(PRPT_OPEN);
			if (null == openFlag || !openFlag) {
				// Only a 0810/002 reply counts as the answer. Any non-00 response leaves the
				// socket unopened and returns false, so nothing is sent.
				Record response = sendMessage(
						createHeader("0800", "002", null, 0, 0),
						readed ->	defaultPredicate.test(readed)
								&&	"0810".equals(getMessageCode(readed))
								&&	"002".equals(getProcessCode(readed))
					);
				if (!"00".equals(getResponse(response))) {
					return false;
				}
				writeSocket.setProperty(PRPT_OPEN, Boolean.TRUE);
			}
			return activateSend();
		/*--------------------------------
			수신
				전송 개시 요청 : 	ACK (송수신 시작)
				전송 종료 요청 : 	ACK (송수신 종료)
				전송 녹화 여부 : 	ACK
		--------------------------------*/
		} else {
			Record record = null;
			try {
				// The finally block logs the incoming request even if parsing fails. In that case
				// record is null, and makeLoggingData then returns early.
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
			// The key is "message code/process code", for example "0800/001". The default branch
			// builds a reply code by turning the third character into '1', so 0200 becomes 0210.
			String kind = getMessageCode(record)+"/"+getProcessCode(record);
			switch (kind) {
			// 전송 개시 요청
			case "0800/001":
			// 준비완료 요청
			case "0800/002":
				fileName = getFileName(record);
				writeMessage(
						createHeader("0810", getProcessCode(record), "00", getSequenceNo(record), 0)
					);
				// Open, close and recording requests are acknowledged, but return false because no
				// file transfer follows them.
				readSocket.setProperty(PRPT_OPEN, Boolean.TRUE);
				return false;
			// 전송 종료 요청
			case "0800/040":
				fileName = getFileName(record);
				writeMessage(
						createHeader("0810", getProcessCode(record), "00", getSequenceNo(record), 0)
					);
				readSocket.setProperty(PRPT_OPEN, Boolean.FALSE);
				return false;
			// 전송녹화여부
			case "0800/301":
				fileName = getFileName(record);
				writeMessage(
						createHeader("0810", getProcessCode(record), "00", getSequenceNo(record), 0)
					);
				return false;
			default:
				// The open flag has three states. A null flag means open was never requested
				// (notOpen). FALSE means the transfer has already been closed (closed). TRUE
				// accepts only a 0200/000 or 0200/999 file request.
				Boolean openFlag = (Boolean) readSocket.getProperty(PRPT_OPEN);
				if (null == openFlag) {
					writeMessage(
							createHeader(kind.substring(0, 2)+"1"+kind.charAt(3), getProcessCode(record), responseNotOpen, getSequenceNo(record), 0)
						);
				} else if (openFlag) {
					if (isOpenRecv(record)) {
						setReceivedRecord(record);
						return true;
					} else throw new IGateActivityException(getId(),
							"EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}",
							new Object[] { adapter.getAdapterId(), "open", kind }
						);
				} else {
					writeMessage(
							createHeader(kind.substring(0, 2)+"1"+kind.charAt(3), getProcessCode(record), responseClosed, getSequenceNo(record), 0)
						);
				}
				return false;
			}
		}
	}

	@Override
	protected boolean isOpenRecv(Record record)
	throws IGateException
	{
		// Only a 0200 data start (000) or a 0200 end request (999) may begin or continue a file on
		// an opened socket.
		if ("0200".equals(getMessageCode(record))) {
			switch (getProcessCode(record)) {
			case "000":
			case "999":
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean openFileRecv(Record record)
	throws IGateException
	{
		/*--------------------------------
			파일 전송 시작
				정상 :			시퀀스 + 00 + 데이터(NULL)
				전송데이터 개수 : 	시퀀스 + 02 + 데이터(NULL) : 개수/길이 등 불일치
				전송 개시 전 : 	시퀀스 + 03 + 데이터(NULL) : 아직 개시 요청 안함
				전송 종료 후 : 	시퀀스 + 04 + 데이터(NULL) : 끝났는데 왜 또 요청
				누락 전송 : 		(전송계속) 시퀀스 + 05 + 데이터(NULL) : 전송한 ACK 시퀀스 다음 데이터 확인
				중복 전송 : 		(전송계속) 시퀀스 + 06 + 데이터(NULL) : 전송한 ACK 시퀀스 전 데이터 확인
				전송 완료 : 		(전송종료) 시퀀스 + 09 + 데이터(NULL) : 파일 전송 완료된 경우
				미식별 전송 : 		(전송종료) 시퀀스 + 96 + 데이터(NULL) : 전송할 서비스/인터페이스 식별 불가능
			** [심각] 전송 오류		Exception : File System (IO)
		--------------------------------*/
		String response = null;
		adapterParameter.setRequestStartTimestamp(new Date());
		fileDate = getFileDate(record);
		fileName = getFileName(record);
		// The repository is keyed by today's date, not the date sent in the request, because
		// getFileDate ignores the record.
		fileRepository = fileUtils.getFileRepository(
				new FileRepositoryPK('R', adapter.getAdapterId(), fileDate, fileName, fileSequence)
			);
		// 응답 시퀀스 번호 초기화
		seqNo = 0;
		// 처음 수신하는 파일
		if (null == fileRepository) {
			setInterface();
			if (null == interfaceMeta && !unknownInterfaceMode) {
				response = responseInterface;
				IGateActivityException exception = new IGateActivityException(getId(),
						"EGAT0047", "[EGAT0047] Unrecognized file {1} at {0}",
						new Object[] { adapter.getAdapterId(), fileName }
					);
				if (logger.isWarnEnabled())  {
					logger.warn(exception.getMessage(), exception);
				}
				ExceptionManager.handleException(exception);
			} else {
				createReceiveFileRepository(fileDate, fileName, fileSequence, false);
			}
		// 전송된 파일
		} else if (fileRepository.isReceived()) {
			// 수신 완료된 파일 크기로 시퀀스 번호 설정
			if (0 < getDataSize(record)) {
				calculateRecordLength(record);
				seqNo = (int) ((fileRepository.getFileLength()+recordLength-1L)/recordLength);
			}
			response = responseTransferred;
		// 진행 중인 파일
		} else {
			interfaceMeta = null != fileRepository.getInterfaceServiceId()
					? 	(Interface) interfaceManager.get(fileRepository.getInterfaceServiceId())
					: 	null
					;
			transactionContextBean.setValue("TID", fileRepository.getTransactionId());
		}
		if (null == response) {
			// IID 값 설정
			transactionContextBean.setValue("IID", fileRepository.getInterfaceServiceId());
			// 상태 갱신 및 레코드 길이 초기화
			fileRepository.setFileStatus('A');
			fileUtils.updateStatus(fileRepository, false);
			// The record length is taken from the first data block, so the sender's first block
			// decides the record size for the whole file.
			calculateRecordLength(record);
			// 이어받기 아니면 파일 위치 0 설정
			if (!continueMode) {
				fileRepository.setFileOffset(0L);
			}
			// 파일 위치가 레코드 단위가 아니면 처음부터 다시
			if (0L != fileRepository.getFileOffset()%recordLength) {
				fileRepository.setFileOffset(0L);
				seqNo = 0;
				response = responseMissing;
			// 요청 시퀀스와 파일 위치 비교
			} else {
				// The request sequence is 1-based. With sequence 5 and a 100-byte record, the file
				// is expected to already hold 400 bytes.
				seqNo = getSequenceNo(record)-1;
				long todo = (long) seqNo*recordLength;
				// 정상 전송이 아닌경우 (누락, 중복 등)
				if (fileRepository.getFileOffset() != todo) {
					seqNo = (int)(fileRepository.getFileOffset()/recordLength);
					// The reply carries the sequence already held. A request that runs ahead of it
					// gets "missing", and one at or behind it gets "duplicate".
					response = getSequenceNo(record) > seqNo ? responseMissing : responseDuplicate ;
				}
			}
			// 데이터 묶음 개수, 버퍼 설정 및 파일 채널 초기화
			calculateRecordCount(readSocket);
			dataBuffer = ByteBuffer.allocateDirect( recordLength*recordCount );
			try {
				openWriteFileChannel(
						new File(fileRepository.getFilePath()).toPath(),
						fileRepository.getFileOffset()
					);
			}  catch (IOException ioe) {
				throw new IGateActivityException(getId(),
						ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",
						new Object[] { fileRepository.getFilePath(), ioe.toString() }
					);
			}
		}
		// 오류 응답 (전송 종료 요청 제외)
		if (null != response && !"999".equals(getProcessCode(record))) {
			writeMessage(
					createHeader("0210", getProcessCode(record), response, seqNo, 0)
				);
		// 수신 레코드 보관
		} else {
			setReceivedRecord(record);
		}
		// 수신 완료되지 않은 파일 로그 저장
		if (null != fileRepository && !fileRepository.isReceived()) {
			fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
		}
		return true;
	}

	@Override
	protected void readDataPacket()
	throws IGateException
	{
		/*--------------------------------
			데이터 묶음 읽기
				정상 데이터	 0210>000	 	시퀀스 + 00
				데이터 개수 불일치 	  	  시퀀스 + 02
				데이터 길이 불일치 	  	  시퀀스 + 02
				누락			  	  	(전송계속) 시퀀스 + 05
				중복			  	  	(전송계속) 시퀀스 + 06
				전송완료			  	  	(전송종료) 시퀀스 + 09
				미식별			  	  	시퀀스 + 96
		--------------------------------*/
		int dataCount;
		while (true) {
			// 작업 취소 요청 수신 (예외 발생)
			checkReceiveCancel();
			Record record = readMessage(
					readed ->	defaultPredicate.test(readed) && "0200".equals(getMessageCode(readed))
				);
			switch (getProcessCode(record)) {
			// 정상 파일 전송
			case "000":
				dataCount = getSequenceNo(record);
				// 잘못된 파일 전송
				if (!Objects.equals(fileName, getFileName(record))) {
					writeMessage(
							createHeader("0210", "000", responseInterface, seqNo, 0)
						);
				// 전송개시 이전
				} else if (null == fileRepository) {
					writeMessage(
							createHeader("0210", "000", responseInterface, dataCount, 0)
						);
				// 전송된 파일
				} else if (fileRepository.isReceived()) {
					writeMessage(
							createHeader("0210", "000", responseTransferred, seqNo, 0)
						);
				// 누락 또는 중복
				} else if (dataCount != seqNo+1) {
					writeMessage(
							createHeader("0210", "000", dataCount > seqNo ? responseMissing : responseDuplicate, seqNo, 0)
						);
				} else {
					// 데이터 수신
					dataCount = getDataSize(record);
					byte[] data = (byte[]) getData(record);
					// 개수 길이 불일치
					if (		0 > dataCount
							||	recordCount < dataCount
							||	data.length != (long) (seqLen+recordLength)*dataCount) {
						writeMessage(
								createHeader("0210", "000", responseDataCount, seqNo, 0)
							);
					} else {
						// 데이터 묶음 버퍼에 옮기고 파일에 기록
						copyDataToBuffer(record, dataCount, dataBuffer);
						try {
							NIOUtils.writeFully(fileChannel, dataBuffer);
							fileRepository.setFileOffset(fileChannel.position());
						}  catch (IOException ioe) {
							throw new IGateActivityException(getId(),
									ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",
									new Object[] { fileRepository.getFilePath(), ioe.toString() }
								);
						}
						// 데이터 수신 상황 갱신
						fileUtils.updateOffset(fileRepository);
						// ACK 응답
						seqNo += dataCount;
						writeMessage(
								createHeader("0210", "000", "00", seqNo, 0)
							);
					}
				}
				break;
			// 파일 전송 종료 요청 수신
			case "999":
				setReceivedRecord(record);
				return;
			default:
				break;
			}
		}
	}

	@Override
	protected boolean closeFileRecv()
	throws IGateException
	{
		/*--------------------------------
			파일 전송 종료
				정상 : 		ACK + 00
				시퀀스 불일치 : 	누락/중복 응답, 오류 상태로 갱신
		--------------------------------*/
		closeFileChannel(null);
		Record record = readMessage(
				readed ->	defaultPredicate.test(readed)
						&&	"0200".equals(getMessageCode(readed))
						&&	"999".equals(getProcessCode(readed))
			);
		// 송신측 마지막 시퀀스 번호
		int lastSequenceNo = getSequenceNo(record);
		// 전송개시 이전
		if (null == fileRepository) {
			writeMessage(
					createHeader("0210", "999", responseInterface, lastSequenceNo, 0)
				);
		// 전송된 파일
		} else if (fileRepository.isReceived()) {
			writeMessage(
					createHeader("0210", "999", responseTransferred, seqNo, 0)
				);
		} else {
			Throwable exception = null;
			// 정상 종료
			if (lastSequenceNo == seqNo) {
				fileRepository.setFileLength(fileRepository.getFileOffset());
				fileUtils.updateLength(fileRepository);
				fileRepository.setFileStatus('D');
				fileUtils.updateStatus(fileRepository, true);
				updateReservedSchedule();
			} else {
				// 전송 오류
				fileRepository.setFileStatus('E');
				fileUtils.updateStatus(fileRepository, true);
				exception = new IGateActivityException(getId(),
						"EGAT0046", "[EGAT0046] Invalid File Size {2} of {1} at {0}",
						new Object[] { adapter.getAdapterId(), fileRepository.getPk().getFileName(), Long.toString((long) lastSequenceNo*recordLength) }
					);
				if (logger.isWarnEnabled())  {
					logger.warn(exception.getMessage(), exception);
				}
				ExceptionManager.handleException(exception);
			}
			if (lastSequenceNo == seqNo) {
				writeMessage(
						createHeader("0210", "999", "00", seqNo, 0)
					);
			} else {
				writeMessage(
						createHeader("0210", "999", lastSequenceNo > seqNo ? responseMissing : responseDuplicate, seqNo, 0)
					);
			}
			adapterParameter.setRequestEndTimestamp(new Date());
			fileUtils.saveFileLog(true, adapterParameter, fileRepository, exception);
		}
		// Always cleared, so the next open cannot reuse this file's repository.
		fileRepository = null;
		return true;
	}

	@Override
	protected boolean openFileSend()
	throws IGateException
	{
		/*--------------------------------
			파일 전송 개시
				레코드 길이/개수 계산, 파일 채널 및 버퍼 준비
		--------------------------------*/
		adapterParameter.setRequestStartTimestamp(new Date());
		service = (Service) serviceManager.get(fileRepository.getInterfaceServiceId());
		fileDate = fileRepository.getPk().getFileDate();
		fileName = fileRepository.getPk().getFileName();
		calculateRecordLength(service, writeSocket);
		calculateRecordCount(writeSocket);
		try {
			openReadFileChannel(
					new File(fileRepository.getFilePath()).toPath(),
					fileRepository.getFileOffset()
				);
			// Resuming starts at the record after the saved offset. The offset is assumed to be a
			// multiple of recordLength.
			seqNo = (int) (fileRepository.getFileOffset()/recordLength);
			dataBuffer = ByteBuffer.allocateDirect( recordLength*recordCount );
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(),
					ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",
					new Object[] { fileRepository.getFilePath(), ioe.toString() }
				);
		}
		fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
		return true;
	}

	@Override
	protected void sendNormalData()
	throws IGateException
	{
		/*--------------------------------
			데이터 묶음 쓰기
				정상 데이터	 0200>000	 	시퀀스 + 00 + 데이터
				누락			  	  	(전송계속) 시퀀스 + 05
				중복			  	  	(전송계속) 시퀀스 + 06
				전송완료			  	  	(전송종료) 시퀀스 + 09
			** [심각]전송오류 : Invalid response code
		--------------------------------*/
		byte[] data = new byte[(seqLen+recordLength)*recordCount];
		while (fileRepository.getFileLength() > fileRepository.getFileOffset()) {
			// 작업 취소 요청 수신 (예외 발생)
			checkSendCancel();
			int count;
			try {
				// 데이터 묶음 버퍼 읽고
				count = copyFileToBuffer(dataBuffer);
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(),
						ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",
						new Object[] { fileRepository.getFilePath(), ioe.toString() }
					);
			}
			// 마지막 데이터라면 데이터 크기에 맞춰서 배열 재생성
			if ((seqLen+recordLength)*count != data.length) {
				data = new byte[(seqLen+recordLength)*count];
			}
			// 데이터 복사
			int pos = 0;
			for (int idx=0;count>idx;idx++) {
				System.arraycopy(
						String.format("%0"+seqLen+"d", ++seqNo).getBytes(StandardCharsets.ISO_8859_1), 0, data, pos, seqLen
					);
				pos += seqLen;
				dataBuffer.get(data, pos, recordLength);
				pos += recordLength;
			}
			// 데이터 전송
			Record record = sendMessage(
					createData(seqNo-count+1, count, data),
					readed ->	defaultPredicate.test(readed)
							&&	"0210".equals(getMessageCode(readed))
							&&	"000".equals(getProcessCode(readed))
				);
			// 응답 처리
			String responseCode = getResponse(record);
			// 전송 완료
			if (responseTransferred.equals(responseCode)) {
				seqNo = getSequenceNo(record);
				// The receiver already holds the whole file. The offset is taken from its sequence
				// and the loop stops without re-reading.
				fileRepository.setFileOffset((long) seqNo*recordLength);
				fileUtils.updateOffset(fileRepository);
				break;
			// 누락, 중복
			} else if (responseMissing.equals(responseCode) || responseDuplicate.equals(responseCode)) {
				seqNo = getSequenceNo(record);
				fileRepository.setFileOffset((long) seqNo*recordLength);
				try {
					// Rewinds or skips the file to the receiver's sequence, so the next block
					// resends from there.
					fileChannel.position(fileRepository.getFileOffset());
				}  catch (IOException ioe) {
					throw new IGateActivityException(getId(),
							ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",
							new Object[] { fileRepository.getFilePath(), ioe.toString() }
						);
				}
			// 정상 이외의 응답
			} else if (!"00".equals(responseCode)) {
				throw new IGateActivityException(getId(),
						"EGAT0041", "[EGAT0041] Invalid response code {1} at {0}",
						new Object[] { adapter.getAdapterId(), responseCode }
					);
			}
			try {
				// After a missing or duplicate reply this keeps the repositioned offset. After 00
				// it keeps the offset following the block just read.
				fileRepository.setFileOffset(fileChannel.position());
			}  catch (IOException ioe) {
				throw new IGateActivityException(getId(),
						ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",
						new Object[] { fileRepository.getFilePath(), ioe.toString() }
					);
			}
			// 데이터 전송 상황 갱신
			fileUtils.updateOffset(fileRepository);
		}
	}

	@Override
	protected boolean closeFileSend()
	throws IGateException
	{
		/*--------------------------------
			파일 전송 종료
				정상 : 		ACK + 00 또는 전송완료
				그 외 : 		오류 상태로 갱신
		--------------------------------*/
		closeFileChannel(null);
		Record record = sendMessage(
				createHeader("0200", "999", null, seqNo, 0),
				readed ->	defaultPredicate.test(readed)
						&&	"0210".equals(getMessageCode(readed))
						&&	"999".equals(getProcessCode(readed))
			);
		IGateActivityException exception = null;
		String response = getResponse(record);
		if (!"00".equals(response) && !responseTransferred.equals(response)) {
			fileRepository.setFileStatus('E');
			fileUtils.updateStatusWithDeliveryCount(fileRepository);
			exception = new IGateActivityException(getId(),
					"EGAT0041", "[EGAT0041] Invalid response code {1} at {0}",
					new Object[] { adapter.getAdapterId(), response }
				);
			if (logger.isWarnEnabled())  {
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
		// Returns true to stop when the close failed or no further file is waiting to send.
		// Otherwise the sender continues with the next file.
		return null != exception || !activateSend();
	}

	@Override
	protected boolean isClose(Record record)
	throws IGateException
	{
		// Sessions are never closed by a message. The open and close handshakes only switch the
		// socket flag.
		return false;
	}

	@Override
	protected Object composeMessage(Record record)
	throws IGateException
	{
		byte[] data = (byte[]) super.composeMessage(record);
		try {
			// Overwrites the 4-byte length field at offset 0 with the message length minus 4,
			// written in decimal digits ('D').
			PacketUtils.replaceLength(
					adapter.getProperty("file.charset", "ms949"),
					adapter.getEndian(),
					'D', 4, -4, data, 0
				);
			return data;
		} catch (RuntimeException|Error e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 로깅 데이터 변환 (로깅 시 파일 전송 헤더만!)
	 */
	@Override
	protected void makeLoggingData(boolean isRequestData, AdapterParameter param, Record record) {
		try {
			// Only 0200/000 data blocks are cut down, and only when file data logging is off. Then
			// only the first dataOffset header bytes are logged.
			if (	null == record
				||	loggingFileData
				||	!"0200".equals(getMessageCode(record))
				||	!"000".equals(getProcessCode(record))
				) return;
			byte[] data = new byte[dataOffset];
			if (isRequestData) {
				System.arraycopy((byte[]) param.getRequestData(), 0, data, 0, data.length);
				param.setRequestData(data);
			} else {
				System.arraycopy((byte[]) param.getResponseData(), 0, data, 0, data.length);
				param.setResponseData(data);
			}
		} catch (Throwable t) {
			if (logger.isWarnEnabled()) {
				logger.warn(t.getMessage(), t);
			}
		}
	}

	@Override
	protected String getFieldId(FieldCode fieldCode) {
		switch (fieldCode) {
		case Organization:
			return "OrganizationCode";
		case Message:
			return "MessageCode";
		case Process:
			return "ProcessCode";
		case FileName:
			return "FileName";
		case Response:
			return "ResponseCode";
		case Transmit:
			return "Transmit";
		case SequenceNo:
			return "SequenceNo";
		case DataSize:
			return "DataSize";
		case Data:
			return "Data";
		default:
			return null;
		}
	}

	@Override
	protected String getFileDate(Record record) {
		// The first 8 characters of the standard timestamp pattern, so the date comes from the
		// current clock.
		return PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(0, 8);
	}

	protected void calculateRecordLength(Record record)
	throws IGateException
	{
		int dataSize = getDataSize(record);
		// The record length is the block length divided by the count, minus the sequence prefix.
		// For example, 3 records in 324 bytes gives 108-8=100. Zero or a negative count is
		// rejected.
		int length = 0 < dataSize ? ((byte[]) getData(record)).length/dataSize-seqLen : 0;
		// One sequence and one record together must fit in the socket's data area after the
		// header.
		if (0 >= length || readSocket.getDataMax()-dataOffset < seqLen+length) {
			throw new IGateActivityException(getId(),
					"EGAT0044", "[EGAT0044] Invalid Record''s Length {1} at {0}",
					new Object[] { adapter.getAdapterId(), Integer.toString(length) }
				);
		}
		this.recordLength = length;
	}

	protected void calculateRecordLength(PropertiedMeta metaProperty, ISocketSession socket)
	throws IGateException
	{
		this.recordLength = metaProperty.getProperty("file.body.length", 0);
		if (0 >= recordLength || socket.getDataMax()-dataOffset < seqLen+recordLength) {
			throw new IGateActivityException(getId(),
					"EGAT0044", "[EGAT0044] Invalid Record''s Length {1} at {0}",
					new Object[] { fileRepository.getInterfaceServiceId(), Integer.toString(recordLength) }
				);
		}
	}

	protected void calculateRecordCount(ISocketSession socket)
	throws IGateException
	{
		// When sending without blocking, each message carries one record. Otherwise each message
		// holds as many records as fit, for example (4096-61)/108=37.
		this.recordCount = !blocking && sending
				?	1
				:	(socket.getDataMax()-dataOffset)/(seqLen+recordLength)
				;
	}

	protected void copyDataToBuffer(Record record, int dataCount, ByteBuffer dataBuffer)
	throws IGateException
	{
		dataBuffer.clear();
		byte[] data = (byte[]) getData(record);
		// 데이터 길이는 호출 전에 확인되었으므로 시퀀스를 건너뛰며 레코드만 복사
		for (int idx=0,offset=seqLen;dataCount>idx;idx++,offset+=recordLength+seqLen) {
			dataBuffer.put(data, offset, recordLength);
		}
		dataBuffer.flip();
	}

	/**
	 * 파일 데이터를 버퍼에
	 * 
	 * @param dataBuffer
	 * @return 데이터 묶음 수
	 */
	protected int copyFileToBuffer(ByteBuffer dataBuffer)
	throws IOException
	{
		long size = fileRepository.getFileLength()-fileChannel.position();
		int count;
		// A short tail is read as whole records. The limit rounds up, so a partial last record is
		// counted and its block is padded only up to what readFully provides.
		if (size < dataBuffer.capacity()) {
			count = 0;
			int limit=0;
			while (limit < size) {
				limit += recordLength;
				count++;
			}
			dataBuffer.position(0);
			dataBuffer.limit(limit);
		} else {
			dataBuffer.clear();
			count = recordCount;
		}
		NIOUtils.readFully(fileChannel, dataBuffer);
		dataBuffer.flip();
		return count;
	}

	/**
	 * 파일 전송헤더 생성
	 */
	protected Record createHeader(String kindCode, String manageCode, String response, int seqNo, int dataSize)
	throws IGateException
	{
		Record record = createRecord(null);
		// The organization code comes from an adapter property. The file name is the current
		// fileName field, so it must be set before this is called.
		setOrganizationCode(record, adapter.getProperty("file.organization", (String) null));
		setMessageCode(record, kindCode);
		setProcessCode(record, manageCode);
		setFileName(record, fileName);
		if (null != response) {
			setResponse(record, response);
		}
		setTransmit(record, PatternUtils.dateFormatStandard.format(System.currentTimeMillis()));
		setSequenceNo(record, seqNo);
		setDataSize(record, dataSize);
		return record;
	}

	/**
	 * 파일 전송헤더 + 데이터 생성
	 */
	protected Record createData(int seqNo, int dataSize, Object data)
	throws IGateException
	{
		Record record = createHeader("0200", "000", null, seqNo, dataSize);
		setData(record, data);
		return record;
	}
}
