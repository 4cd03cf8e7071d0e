package com.quaredex.igate.activity.adapter.file.gia;

import com.quaredex.igate.activity.adapter.file.AbstractFileProtocol;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.log.FileRepository;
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
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Batch file stream over a socket: open with 0800/061000, one 0600/0610 exchange per file piece,
 * close with 0800/063000. Split files are named base + sequence + "-" + total.
 */
public class GiaCommonBatchStream extends AbstractFileProtocol {

	public static final String FILE_DATA_TYPE				= "file.dataType";
	public static final String FILE_INSURANCE				= "file.insurance";
	public static final String FILE_BANK					= "file.bank";

	public static final String FIELD_HDB_DAT_GBN			= "HDB_DAT_GBN";
	public static final String FIELD_HDB_TOT_FILE			= "HDB_TOT_FILE";
	public static final String FIELD_HDB_CUR_FILE			= "HDB_CUR_FILE";
	public static final String FIELD_HDB_CUR_TOT			= "HDB_CUR_TOT";

	/**
	 * Greedy group 1 leaves a single digit for the sequence, e.g. "ABC12-3" parses as "ABC1", "2",
	 * "3".
	 */
	protected static final Pattern patternName				= Pattern.compile("(.*)(\\d+)-(\\d+)");
	
	protected String[] messageTransferCode;
	protected String dataType;
	protected String insurance;
	protected String bank;

	protected int totFileNo;
	protected int curFileNo;
	protected int totBlockNo;

	private Record requestRecord;
	
	private TreeMap<String, Integer> fileNameMap;

	private ByteBuffer dataBuffer = ByteBuffer.allocateDirect(4096);

	/**
	 * Constructor
	 * 
	 * @param activityMeta ACTIVITY Meta 정보
	 */
	public GiaCommonBatchStream(Activity activityMeta) {
		super(activityMeta, false);
		// The telegram header is 190 bytes; the size field counts it, so file sizes are adjusted
		// by this offset.
		dataOffset = 190;
	}

	/**
	 * 초기값 설정
	 * 
	 * @param params TRANSACTION 컨텍스트/ADAPTER 서비스 파라미터 (Parameter Index 0 : TRANSACTION Context, Index 1 : SERVICE Parameter)
	 * @throws IGateException IGate 예외처리
	 */
	@Override
	protected void initialize(Object... params) throws IGateException {
		super.initialize(params);
		
		continueMode = false;

		String code = adapter.getProperty("file.code.messageTransfer", "16");
		// The first character is the transfer code for requests, the second for responses; the
		// property needs at least two characters.
		messageTransferCode = new String[] {Character.toString(code.charAt(0)), Character.toString(code.charAt(1))};

		dataType = adapter.getProperty(FILE_DATA_TYPE, "T");
		insurance = adapter.getProperty(FILE_INSURANCE, (String)null);
		bank = adapter.getProperty(FILE_BANK, (String)null);
	}
	
	/**
	 * 파일 연결
	 * 
	 * @return 계속 진행 여부
	 * @throws IGateException IGate 예외처리
	 */
	@Override
	protected boolean open() throws IGateException {
		Record telegram = null;
		
		// Sender side: returns false without opening when there is nothing to send.
		if(sending){
			if(!activateSend()) {
				return false;
			}
			
			telegram = sendMessage(createRequest("0800", "061000", 0), t -> defaultPredicate.test(t) && "0810".equals(getMessageCode(t)) && "061000".equals(getProcessCode(t)));
			
			String response = getResponse(telegram);
			if(!"000".equals(response)) {
				throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] {adapter.getAdapterId(), response});
			}
			
			// Relies on getSendingFileRepositories having filled fileNameMap during activateSend;
			// counts base names, not pieces.
			totFileNo = fileNameMap.size();
			curFileNo = 0;
		} else {
			try {
				telegram = parseMessage(adapterParameter.getRequestData());
			} finally {
				// The received open telegram is logged as both request and response, and is logged
				// even when parsing fails.
				if(null != loggingActivity) {
					adapterParameter.setResponseData(adapterParameter.getRequestData());
					adapterParameter.setResponseStartTimestamp(adapterParameter.getRequestStartTimestamp());
					adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestEndTimestamp());
					
					makeLoggingData(false, adapterParameter, telegram);
					loggingData("IFR", adapterParameter);
				}
			}
			
			String kind = getMessageCode(telegram) + "/" + getProcessCode(telegram);
			if(!"0800/061000".equals(kind)) {
				throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", new Object[] {adapter.getAdapterId(), "open", kind});
			}
			
			writeMessage(createResponse(telegram, "0810", "000"));
		}
		
		return true;
	}

	/**
	 * 파일 수신 구분
	 * 
	 * @param telegram TELEGRAM
	 * @return true : 파일 수신, false : 메시지 수신
	 * @throws IGateException IGate 예외처리
	 */
	@Override
	protected boolean isOpenRecv(Record telegram) throws IGateException {
		if("0600".equals(getMessageCode(telegram))) {
			// The total file count comes only from the first 0600; curFileNo and fileSequence
			// restart at 1 for it.
			totFileNo = ((Number)telegram.getFieldValue(FIELD_HDB_TOT_FILE)).intValue();
			curFileNo = 1;
			fileSequence = 1;
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 파일 오픈
	 * 
	 * @param telegram TELEGRAM
	 * @return 실행 계속여부 (true : 정상 처리를 하여 계속 실행, false : 예외처리를 하여 중지)
	 * @throws IGateException IGate 예외처리
	 */
	@Override
	@SuppressWarnings("null")
	protected boolean openFileRecv(Record telegram) throws IGateException {
		// Pieces must arrive in order: file number first, then the sequence inside that file.
		if(curFileNo != ((Number)telegram.getFieldValue(FIELD_HDB_CUR_FILE)).intValue()) {
			throw new IGateActivityException(getId(), "EGAT0045", "[EGAT0045] Invalid Block {1} at {0}", new Object[] {adapter.getAdapterId(), telegram.getFieldValue(FIELD_HDB_CUR_FILE).toString()});
		}

		if(fileSequence != getFileSequence(telegram)) {
			throw new IGateActivityException(getId(), "EGAT0045", "[EGAT0045] Invalid Block {1} at {0}", new Object[] {adapter.getAdapterId(), Integer.toString(curFileNo) + "/" + Integer.toString(getFileSequence(telegram))});
		}
		
		if(1 == fileSequence) {
			// The block total is taken only from a file's first piece and is kept for its later
			// pieces.
			totBlockNo = ((Number)telegram.getFieldValue(FIELD_HDB_CUR_TOT)).intValue();
		}
		
		adapterParameter.setRequestStartTimestamp(new Date());
		
		fileDate = getFileDate(telegram);
		fileName = getFileName(telegram);
		
		fileRepository = fileUtils.getFileRepository(new FileRepositoryPK('R', adapter.getAdapterId(), fileDate, fileName, 0));
		if(null == fileRepository) {
			setInterface();
			createReceiveFileRepository(fileDate, fileName, 0, false);
		} else {
			// A piece already marked received is rejected; fileRepository is cleared first so it
			// is not handled after the exception.
			if(fileRepository.isReceived()) {
				FileRepositoryPK receivedPK = fileRepository.getPk();
				fileRepository = null;
				throw new IGateActivityException(getId(), "EGAT0048", "[EGAT0048] Received file {1} at {0}", new Object[] {receivedPK.getAdapterId(), receivedPK.getFileName()});
			}
			
			interfaceMeta = null != fileRepository.getInterfaceServiceId() ? (Interface)interfaceManager.get(fileRepository.getInterfaceServiceId()) : null;
			transactionContextBean.setValue("TID", fileRepository.getTransactionId());
		}
		
		transactionContextBean.setValue("IID", fileRepository.getInterfaceServiceId());
		
		// Stored length excludes the 190-byte header, see getFileSize.
		fileRepository.setFileLength(getFileSize(telegram));
		fileRepository.setFileOffset(0);
		fileRepository.setFileStatus('A');

		fileUtils.updateStatus(fileRepository, false);
		
		try {
			openWriteFileChannel(new File(fileRepository.getFilePath()).toPath(), 0);
		} catch(IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {fileRepository.getFilePath(), ioe.toString()});
		}
		
		fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
		
		requestRecord = telegram;
		
		return true;
	}
	
	/**
	 * 파일 수신 데이터 전송 과정
	 * 
	 * @throws IGateException IGate 예외처리
	 */
	@Override
	protected void readDataPacket() throws IGateException {
		writeToFile(fileRepository.getFileLength());
	}

	/**
	 * 파일 클로즈
	 * 
	 * @return 반복 여부
	 * @throws IGateException IGate 예외처리
	
	 */
	@Override
	@SuppressWarnings("null")
	protected boolean closeFileRecv() throws IGateException {
		closeFileChannel(null);
		
		fileRepository.setFileLength(fileRepository.getFileLength());
		fileUtils.updateLength(fileRepository);
		fileRepository.setFileStatus('D');
		fileUtils.updateStatus(fileRepository, true);
		
		updateReservedSchedule();
		
		adapterParameter.setRequestEndTimestamp(new Date());
		fileUtils.saveFileLog(true, adapterParameter, fileRepository, null);
		
		// Acknowledges the original 0600 telegram, reusing its header fields.
		writeMessage(createResponse(requestRecord, "0610", "000"));
		
		fileRepository = null;
		
		// Done only after the last piece of the last file; otherwise advance to the next piece or
		// the next file.
		if(totFileNo <= curFileNo && totBlockNo <= fileSequence) {
			return true;
		}
		
		if(totBlockNo <= fileSequence) {
			curFileNo++;
			fileSequence = 1;
		} else {
			fileSequence++;
		}
		
		return false;
	}

	/**
	 * 파일 오픈
	 * 
	 * @return 실행 계속여부 (true : 정상 처리를 하여 계속 실행, false : 예외처리를 하여 중지)
	 * @throws IGateException IGate 예외처리
	 */
	@Override
	protected boolean openFileSend() throws IGateException {
		adapterParameter.setRequestStartTimestamp(new Date());
		
		service = (Service)serviceManager.get(fileRepository.getInterfaceServiceId());
		fileDate = fileRepository.getPk().getFileDate();
		fileName = fileRepository.getPk().getFileName();
		
		String[] parsedName = parseName(fileName);
		
		// Unsplit names count as sequence 1 of 1.
		fileSequence = 3 <= parsedName.length ? Integer.parseInt(parsedName[1]) : 1;
		if(1 == fileSequence) {
			// curFileNo is advanced only on a file's first piece, so all pieces of one file share
			// its number.
			totBlockNo = fileNameMap.get(parsedName[0]);
			curFileNo++;
		}
		
		try {
			fileRepository.setFileOffset(0);
			openReadFileChannel(new File(fileRepository.getFilePath()).toPath(), 0);
		} catch(IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {fileRepository.getFilePath(), ioe.toString()});
		}
		
		fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
		
		return true;
	}
	
	/**
	 * 파일 전송 데이터 전송 과정
	 * 
	 * @throws IGateException IGate 예외처리
	 */
	@Override
	protected void sendNormalData() throws IGateException {
		writeMessage(createRequest("0600", getFileCode(fileName), fileRepository.getFileLength()));
		
		writeToSocket(fileRepository.getFileLength());
	}

	/**
	 * 파일 클로즈
	 * 
	 * @return 반복 여부
	 * @throws IGateException IGate 예외처리
	 */
	@Override
	protected boolean closeFileSend() throws IGateException {
		closeFileChannel(null);
		
		Record telegram = readMessage(t -> defaultPredicate.test(t) && "0610".equals(getMessageCode(t)));
		
		String response = getResponse(telegram);
		if(!"000".equals(response)) {
			throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] {adapter.getAdapterId(), response});
		}
		
		fileRepository.setFileStatus('D');
		fileUtils.updateStatus(fileRepository, true);
		
		adapterParameter.setRequestEndTimestamp(new Date());
		fileUtils.saveFileLog(true, adapterParameter, fileRepository, null);
		
		fileRepository = null;
		
		// Loops while activateSend reports more to send.
		return !activateSend();
	}
	
	/**
	 * 종료 전문(0800/063000) 여부
	 * 
	 * @param telegram TELEGRAM
	 * @return true : TRANSACTION 종료, false : TRANSACTION 수행
	 * @throws IGateException IGate 예외처리
	 */
	@Override
	protected boolean isClose(Record telegram) throws IGateException {
		return "0800".equals(getMessageCode(telegram)) && "063000".equals(getProcessCode(telegram));
	}

	/**
	 * 연결 종료
	 * 
	 * @throws IGateException IGate 예외처리
	 */
	@Override
	protected void close() throws IGateException {
		if(sending) {
			Record telegram = sendMessage(createRequest("0800", "063000", 0), t -> defaultPredicate.test(t) && "0810".equals(getMessageCode(t)) && "063000".equals(getProcessCode(t)));
			
			String response = getResponse(telegram);
			if(!"000".equals(response)) {
				throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] {adapter.getAdapterId(), response});
			}
		} else {
			Record telegram = readMessage(t -> defaultPredicate.test(t) && "0800".equals(getMessageCode(t)) && "063000".equals(getProcessCode(t)));
			
			writeMessage(createResponse(telegram, "0810", "000"));
		}	
	}

	/**
	 * FIELD 코드에 따른 Field ID 값을 반환
	 * 
	 * @param fieldCode FIELD 코드(AbstractFileProtocol.FieldCode 상수)
	 * @return Field ID String 값
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	protected String getFieldId(FieldCode fieldCode) {
		switch(fieldCode) {
		case FileSize		:return "FileSize";

		case Organization	:return "OrganizationCode";

		case Peer			:return "Peer";
		case Message		:return "MessageCode";
		case Process		:return "ProcessCode";
		case Transfer		:return "TransferCode";
		case Response		:return "ResponseCode";
		case Transmit		:return "Transmit";

		case FileDate		:return "FileDate";
		case FileName		:return "FileName";
		case FileSequence	:return "FileSequence";
		}
		
		return null;
	}
	
	/**
	 * TELEGRAM 의 파일 이름 반환
	 * 
	 * @param telegram TELEGRAM
	 * @return 파일 이름(오른쪽 공백 제거)
	 */
	@Override
	protected String getFileName(Record telegram) {
		return StringUtils.stripEnd(super.getFileName(telegram), null);
	}

	/**
	 * TELEGRAM 의 파일 크기 반환
	 * 
	 * @param telegram TELEGRAM
	 * @return 파일 크기(long:헤더를 제외한 파일 크기)
	 */
	@Override
	protected long getFileSize(Record telegram) {
		// Example: a size field of 1190 gives a 1000-byte payload.
		return super.getFileSize(telegram) - dataOffset;
	}
	
	/**
	 * TELEGRAM 의 파일 크기 설정
	 * 
	 * @param telegram TELEGRAM
	 * @param fileSize 헤더를 제외한 파일 크기 (Number 형식)
	 */
	@Override
	protected void setFileSize(Record telegram, Object fileSize) {
		setField(telegram, FieldCode.FileSize, ((Number)fileSize).longValue() + dataOffset);
	}
	
	/**
	 * 송신 파일로부터 파일 코드를 추출
	 * 
	 * @param fileName 송신 파일 이름
	 * @return 파일 코드(6 바이트)
	 */
	@Override
	protected String getFileCode(String fileName) {
		// Needs a name of at least 9 characters.
		return fileName.substring(3, 9);
	}
	
	/**
	 * 전송할 파일 List 반환 (분할 파일은 모든 조각이 있을 때만 포함)
	 * 
	 * @param request 요청 정보
	 * @return 파일 List(FileRepository Bean List)
	 */
	@Override
	protected List<FileRepository> getSendingFileRepositories(Object request) {
		fileNameMap = new TreeMap<>();
		List<FileRepository> sendList = new LinkedList<>();
		
		List<FileRepository> fileRepositories = super.getSendingFileRepositories(request);
		
		parseFile: for(FileRepository fileRepository : fileRepositories) {
			String[] name = parseName(fileRepository.getPk().getFileName());
			// Only name[2], the total, is read here; the sequence is ignored, and pieces of an
			// already-seen base name are skipped.
			int total = 3 <= name.length ? Integer.parseInt(name[2]) : 1;
			
			if(fileNameMap.containsKey(name[0])) {
				continue parseFile;
			}
			
			List<FileRepository> sublist = new LinkedList<>();
			
			if(1 < total) {
				// Every piece 1..total must exist; if one is missing the whole split file is
				// skipped for this run.
				for(int idx = 1; total >= idx; idx++) {
					FileRepositoryPK fileRepositoryPK = new FileRepositoryPK(fileRepository.getPk().getFileMode(), fileRepository.getPk().getAdapterId(), fileRepository.getPk().getFileDate(), name[0] + Integer.toString(idx) + "-" + Integer.toString(total), 0);
					FileRepository fileRepositoryItem = fileUtils.getFileRepository(fileRepositoryPK);
					if(null == fileRepositoryItem) {
						continue parseFile;
					}
					sublist.add(fileRepositoryItem);
				}
			} else {
				sublist.add(fileRepository);
			}
			
			sendList.addAll(sublist);
			// Stores the piece count per base name, which openFileSend uses as the block total.
			fileNameMap.put(name[0], sublist.size());
		}
		
		return sendList;
	}
	
	/**
	 * 파일 이름에서 BaseName, Sequence, 전체 개수 추출
	 * 
	 * @param name 파일 이름
	 * @return BaseName, Sequence, 전체 개수 문자열 배열 (형식이 맞지 않으면 파일 이름만 담은 배열)
	 */
	protected String[] parseName(String name) {
		Matcher matcher = patternName.matcher(name);
		if(matcher.matches()) {
			return new String[] { matcher.group(1), matcher.group(2), matcher.group(3) };
		}
		
		return new String[] { name };
	}
	
	/**
	 * 요청 TELEGRAM 생성
	 * 
	 * @param messageCode 전문 코드
	 * @param processCode 헤더 작업 코드
	 * @param fileLength 파일 대량시 데이터 길이
	 * @return TELEGRAM
	 * @throws IGateException IGate 예외처리
	 */
	protected Record createRequest(String messageCode, String processCode, long fileLength) throws IGateException {
		Record telegram = createRecord(null);
		
		setFileSize(telegram, fileLength);
		telegram.setFieldValue(FIELD_HDB_DAT_GBN, dataType);
		setOrganizationCode(telegram, insurance);
		setPeer(telegram, bank);

		setMessageCode(telegram, messageCode);
		setProcessCode(telegram, processCode);
		setTransferCode(telegram, messageTransferCode[0]);
		setTransmit(telegram, PatternUtils.dateFormatStandard.format(System.currentTimeMillis()));

		setFileDate(telegram, fileDate);

		telegram.setFieldValue(FIELD_HDB_TOT_FILE, totFileNo);
		telegram.setFieldValue(FIELD_HDB_CUR_FILE, curFileNo);
		
		if("0600".equals(messageCode)) {
			setFileName(telegram, fileName);
		}
		
		telegram.setFieldValue(FIELD_HDB_CUR_TOT, totBlockNo);
		setFileSequence(telegram, fileSequence);
		
		return telegram;
	}
	
	/**
	 * 응답 TELEGRAM 생성
	 * 
	 * @param telegram 수신 TELEGRAM
	 * @param messageCode 전문 코드
	 * @param response 응답 코드
	 * @return TELEGRAM
	 * @throws IGateException IGate 예외처리
	 */
	protected Record createResponse(Record telegram, String messageCode, String response) throws IGateException {
		// The incoming telegram is changed in place; the size becomes the bare 190-byte header.
		setFileSize(telegram, 0);
		
		setMessageCode(telegram, messageCode);
		setTransferCode(telegram, messageTransferCode[1]);
		setResponse(telegram, response);
		setTransmit(telegram, PatternUtils.dateFormatStandard.format(System.currentTimeMillis()));

		return telegram;
	}

	/**
	 * 소켓 데이터를 읽어 파일 작성
	 * 
	 * @param length 데이터 전송 길이
	 * @throws IGateException IGate 예외처리
	 */
	protected void writeToFile(long length) throws IGateException {
		byte[] data = new byte[dataBuffer.capacity()];
		long lastUpdate = 0;
		
		while(0 < length) {
			checkReceiveCancel();
			
			dataBuffer.clear();
			
			// Reads at most one buffer, 4096 bytes, or the remainder, e.g. 10000 bytes takes 4096,
			// 4096, 1808.
			dataBuffer.put(data, 0, readRawData(data, 0, data.length < length ? data.length : (int)length));
			dataBuffer.flip();
			
			try {
				NIOUtils.writeFully(fileChannel, dataBuffer);
				
				fileRepository.setFileOffset(fileChannel.position());
			} catch(IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {fileRepository.getFilePath(), ioe.toString()});
			}
			
			length -= dataBuffer.limit();
			
			long now = System.currentTimeMillis();
			// The offset is saved to the repository at most once a second while data flows, then
			// once more at the end.
			if(lastUpdate + 1000 <= now) {
				fileUtils.updateOffset(fileRepository);
				lastUpdate = now;
			}
		}
		
		fileUtils.updateOffset(fileRepository);
	}
	
	/**
	 * 파일을 읽어 SOCKET 으로 전송
	 * 
	 * @param length 데이터 전송 길이
	 * @throws IGateException IGate 예외처리
	 */
	protected void writeToSocket(long length) throws IGateException {
		byte[] data = new byte[dataBuffer.capacity()];
		long lastUpdate = 0;
		
		while(0 < length) {
			checkSendCancel();
			
			// For the last chunk the limit is cut to the remainder so no bytes past the length are
			// read.
			if(data.length < length) {
				dataBuffer.clear();
			} else {
				dataBuffer.position(0);
				dataBuffer.limit((int)length);
			}
			
			try {
				NIOUtils.readFully(fileChannel, dataBuffer);
				
				fileRepository.setFileOffset(fileChannel.position());
			} catch(IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {fileRepository.getFilePath(), ioe.toString()});
			}
			
			dataBuffer.flip();
			dataBuffer.get(data, 0, dataBuffer.limit());
			
			writeRawData(data, 0, dataBuffer.limit());
			
			length -= dataBuffer.limit();
			
			long now = System.currentTimeMillis();
			if(lastUpdate + 1000 <= now) {
				fileUtils.updateOffset(fileRepository);
				lastUpdate = now;
			}
		}
		
		fileUtils.updateOffset(fileRepository);
	}

}
