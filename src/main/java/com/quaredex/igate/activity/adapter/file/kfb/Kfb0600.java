/*
 * Implements a block-based file transfer protocol that works in either direction over one session,
 * with packets told apart by message code, process code and block number. open() handles the
 * 0600/001 start exchange, either answering a peer's request after checking organization, user and
 * password, or sending the request itself. Receiving runs openFileRecv, isDataPacket/onDataPacket,
 * onMissingCheck and closeFileRecv: a 0320 header (block 0), body blocks of numbered 0320 packets,
 * 0620 gap checks answered with a 0300 bitmap, and a 0320 trailer (block 9999). Sending mirrors
 * this through openFileSend, sendNormalData, sendMissingCheck, sendMissingData and closeFileSend.
 * Every step shares blockNo, seqNo, dataBuffer, fileChannel and fileRepository, so they must run
 * in that order for one file at a time.
 */
package com.quaredex.igate.activity.adapter.file.kfb;

import com.quaredex.igate.activity.adapter.file.AbstractFileProtocol;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.AbstractConnector;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.file.IFileConverter;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.x25.X25Session;
import com.quaredex.igate.util.NIOUtils;
import com.quaredex.igate.util.PacketUtils;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.password.Password;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * (KFB0600) Standard File Transmission
 */
public class Kfb0600 extends AbstractFileProtocol {

	/** Record length limit */
	public static final String FILE_RECORD_LENGTH_LIMIT = "file.record.lengthLimit";
	
	/** Total transmit count optional flag property */
	public static final String FILE_TRANSFER_TOTAL = "file.transfer.total.optional";

	/** Total transmit count field label */
	public static final String FIELD_TRANSFER_TOTAL = "TransferTotal";

	/** Length header flag */
	protected boolean lengthHeader = false;

	/** Length header offset */
	protected int lengthOffset;

	/** Length header size */
	protected int lengthLength;

	/** Length header compensation */
	protected int lengthCompensation;

	/** file transfer code (R:receiver, S:sender) */
	protected String[] fileTransferCode;

	/** message transfer code (B:bank, C:organization) */
	protected String[] messageTransferCode;

	/** no files response code */
	protected String responseNoFiles = "101";

	/** already transmitted response code */
	protected String responseTransferred = "102";

	/** invalid organization code response code */
	protected String responseOrganization = "401";

	/** invalid user id response code */
	protected String responseUser = "401";

	/** invalid password response code */
	protected String responsePassword = "401";

	/** unregistered/unrecognized file response code */
	protected String responseInterface = "403";

	/** block check optional flag */
	protected boolean blockCheckOptional = false;

	/** total transmit count optional flag */
	protected boolean transferTotalOptional = false;

	/** number of data messages in one block */
	protected int sequencePerBlock = 100;

	/** record length max limit */
	protected int recordLengthLimit = 999;

	/** header record length */
	protected int headerLength;

	/** body record length */
	protected int bodyLength;

	/** trailer record length */
	protected int trailerLength;

	/** block no. */
	protected int blockNo;

	/** sequence no. of data inside a block */
	protected int seqNo;

	/** total number of transmissions */
	protected int transferTotal;

	/** transmit mode (001/002) */
	protected String sendMode = "001";

	/** file data buffer */
	private ByteBuffer dataBuffer;

	/** missing check of the current block pending */
	private boolean needMissingCheck;

	/** received data packets sorted by sequence no. */
	private Map<Integer, Record> sequenceMap = new TreeMap<>();

	/**
	 * Ctor.
	 * @param meta activity meta
	 */
	public Kfb0600(Activity meta) {
		super(meta, true);
		writeRetry = 3;
		// Number of leading bytes that makeLoggingData keeps when it trims 0310/0320 packets for
		// the log; initialize grows it by the length-header size, so with the default 4-byte
		// header it becomes 55.
		dataOffset = 51;
		// Used as the base of every read filter: a 0800 record whose file name is 301 is a health
		// check, so it is answered with 0810 and rejected, and any other record passes on to the
		// more specific condition chained with and().
		defaultPredicate = new Predicate<Record>() {
			@Override
			public boolean test(Record record) {
				var kind = getMessageCode(record) + "/" + getFileName(record).trim();
				if("0800/301".equals(kind)) {
					try {
						writeMessage(create0810(record));
					} catch(IGateException e) {
						// test() cannot pass the write failure to the caller, so it goes to
						// ExceptionManager and the record is still rejected.
						ExceptionManager.handleException(e);
					}
					return false;
				}
				return true;
			}
		};
	}
	
	@Override
	protected void initialize(Object... args) throws IGateException {
		// A length header is written only when the session is not X.25 and the connector property
		// packet.protocol is false; its defaults are offset 9, 4 bytes and compensation 0.
		lengthHeader = !(adapterParameter.getSession() instanceof X25Session)
				&& !((AbstractConnector)adapterParameter.getSession().getConnector()).getProperty("packet.protocol", false);
		if(lengthHeader) {
			lengthOffset = ((AbstractConnector)adapterParameter.getSession().getConnector()).getProperty("packet.header.offset", 9);
			lengthLength = ((AbstractConnector)adapterParameter.getSession().getConnector()).getProperty("packet.header.length", 4);
			lengthCompensation = ((AbstractConnector)adapterParameter.getSession().getConnector()).getProperty("packet.header.compensation", 0);
			// Data starts after the length header, so the header size is added here. This must
			// happen before super.initialize runs.
			dataOffset += lengthLength;
		}
		super.initialize(args);
		// Set after super.initialize so that this protocol always runs with continueMode off,
		// whatever the parent set.
		continueMode = false;
		
		// get properties
		var opt = adapter.getProperty("file.code.fileTransfer", "RS");
		// The property must hold at least two characters or charAt(1) throws. Index 1 is used when
		// center is sending or a non-center side is receiving, and index 0 in the other two cases,
		// so with "RS" a center sender writes "S" and a non-center sender writes "R".
		fileTransferCode = new String[] { Character.toString(opt.charAt(0)), Character.toString(opt.charAt(1)) };
		opt = adapter.getProperty("file.code.messageTransfer", "BC");
		// Same two-character rule; setHeader writes index 1 on the center side and index 0
		// otherwise, so the defaults give "C" and "B".
		messageTransferCode = new String[] { Character.toString(opt.charAt(0)), Character.toString(opt.charAt(1)) };
		responseNoFiles = adapter.getProperty("file.response.notExist", responseNoFiles);
		responseTransferred = adapter.getProperty("file.response.transferred", responseTransferred);
		responseOrganization = adapter.getProperty("file.response.organization", responseOrganization);
		responseUser = adapter.getProperty("file.response.user", responseUser);
		responsePassword = adapter.getProperty("file.response.password", responsePassword);
		responseInterface = adapter.getProperty("file.response.interface", responseInterface);
		// Maximum number of data packets in one block before a 0620 check. sendMissingData also
		// uses it to find a packet's file offset, so both sides need the same value.
		sequencePerBlock = adapter.getProperty("file.block.sequenceNo", sequencePerBlock);
		recordLengthLimit = adapter.getProperty(FILE_RECORD_LENGTH_LIMIT, recordLengthLimit);
		blockCheckOptional = adapter.getProperty("file.check.blockNo.optional", blockCheckOptional);
		transferTotalOptional = adapter.getProperty(FILE_TRANSFER_TOTAL, transferTotalOptional);
	}
	
	@Override
	protected boolean open() throws IGateException {
		// handle the received start request
		if(!sending && !extracting) {
			// Passive side: the peer opens the session, so the first message is parsed and checked
			// here before any file work.
			Record record = null;
			var response = "000";
			Object readedData = adapterParameter.getRequestData();
			try {
				record = parseMessage(readedData);
				// A health check is answered inside doHealthCheck; readedData is cleared so the
				// finally block does not log it.
				if(doHealthCheck(record)) {
					// health check is not logged
					readedData = null;
					return false;
				}
				// On the center side, this request also decides the direction: when the peer's
				// file transfer code equals fileTransferCode[1], this side both extracts and
				// sends.
				if(center) extracting = sending = fileTransferCode[1].equals(getFileTransferCode(record));
			} finally {
				// Runs even when parseMessage throws, so a bad start message is still logged, with
				// record left null; the log type is "SFR" when sending and "IFR" otherwise.
				if(null != loggingActivity && null != readedData) {
					adapterParameter.setResponseData(readedData);
					adapterParameter.setResponseStartTimestamp(adapterParameter.getRequestStartTimestamp());
					adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestEndTimestamp());
					makeLoggingData(false, adapterParameter, record);
					loggingData((sending ? "S" : "I") + "FR", adapterParameter);
				}
			}
					
			// check message no
			var kind = getMessageCode(record) + "/" + getProcessCode(record);
			// Only a 0600 message with process code 001 can open a session; anything else ends
			// open() with EGAT0040.
			if(!"0600/001".equals(kind))
				throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", adapter.getAdapterId(), "open", kind);
			
			// check file date / name, user id / password
			fileDate = getFileDate(record);
			fileName = getFileName(record);
			// The organization is compared only when file.organization is configured; a mismatch
			// selects responseOrganization and skips the user check below.
			if(!StringUtils.isBlank(adapter.getProperty("file.organization", (String)null)) &&
					!Objects.equals(adapter.getProperty("file.organization", (String)null), getOrganizationCode(record)))
				response = responseOrganization;
			// The user id is checked only if earlier checks passed and file.userId is set. kind is
			// reused to carry the received user id into the warning messages.
			if("000".equals(response) && !StringUtils.isBlank(adapter.getProperty("file.userId", (String)null))) {
				kind = getUserId(record);
				if(!Objects.equals(adapter.getProperty("file.userId", (String)null), kind)) {
					response = responseUser;
					if(logger.isWarnEnabled()) MessageLog.warn(logger, "EGAT0042", "[EGAT0042] Invalid user {1} at {0}", adapter.getAdapterId(), kind);
				} else if(!StringUtils.isBlank(adapter.getProperty("file.password", (String)null)) &&
						!Objects.equals(Password.decrypt(adapter.getProperty("file.password", (String)null)), getPassword(record))) {
					response = responsePassword;
					if(logger.isWarnEnabled()) MessageLog.warn(logger, "EGAT0043", "[EGAT0043] Invalid password of {1} at {0}", adapter.getAdapterId(), kind);
				}
			}
			
			// get files to send if extracting
			if("000".equals(response) && extracting) {
				// When the peer wants to receive, the first matching outbound file becomes the
				// current repository; an empty list turns into responseNoFiles.
				var list = fileUtils.getSending(fileDate, fileName, adapter.getAdapterId());
				if(list.isEmpty()) {
					response = responseNoFiles;
				} else {
					fileSends = new ArrayList<FileRepository>(0);
					fileRepository = list.get(0);
					transactionContextBean.setValue("TID", fileRepository.getTransactionId());
					transactionContextBean.setValue("SID", fileRepository.getInterfaceServiceId());
					// Reset so that sendNormalData counts records for this session from zero.
					transferTotal = 0;
				}
			}

			// response if not OK
			if(!"000".equals(response)) {
				// Any rejection is sent back as 0610 with the chosen code, and open() reports
				// false.
				writeMessage(create0600("0610", response, "001", -1));
				return false;
			}
			if(extracting) {
				// Accepts the request with 0610/000 and waits for the peer's 0600/008 before the
				// file header is sent.
				sendMessage(create0600("0610", response, "001", -1), defaultPredicate.and(readed->"0600".equals(getMessageCode(readed)) && "008".equals(getProcessCode(readed))));
			} else {
				// Kept as the received record when this side receives the file.
				setReceivedRecord(record);
			}
			return true;
		}

		// start sending
		if(sending) {
			// Active sender: activateSend chooses the next file; when it returns false there is
			// nothing to open.
			if(!activateSend()) return false;
			transferTotal = 0;
			return true;
		}
		
		// interface meta
		interfaceMeta = adapterParameter.getInterface();
		
		// file info check
		fileDate = adapterParameter.getFileDate();
		fileName = adapterParameter.getFileName();
		
		// file repository check
		fileRepository = fileUtils.getFileRepository(new FileRepositoryPK('R', adapter.getAdapterId(), fileDate, fileName, fileSequence));
		if(null != fileRepository) {
			// A file already marked received in the repository is not requested again; open()
			// returns false without sending anything.
			if(fileRepository.isReceived()) return false;
			transactionContextBean.setValue("TID", fileRepository.getTransactionId());
		}
		transactionContextBean.setValue("IID", interfaceMeta.getInterfaceId());
		// With length 0 as fallback, the interface must define file.body.length or setRecordLength
		// throws EGAT0044.
		setRecordLength(interfaceMeta.getInterfaceId(), interfaceMeta, 0);
		
		// send standard message
		var record = sendMessage(create0600("0600", null, "001", -1), defaultPredicate.and(readed->"0610".equals(getMessageCode(readed)) && "001".equals(getProcessCode(readed))));
		
		// receive response
		var response = getResponse(record);
		
		// if OK
		if("000".equals(response)) {
			// On 000, confirms with 0600/008. responseNoFiles ends quietly with false, and any
			// other code raises EGAT0041.
			writeMessage(create0600("0600", null, "008", -1));
			return true;
		} else if(responseNoFiles.equals(response)) {
			return false;
		} else throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), response);
	}

	@Override
	protected boolean isOpenRecv(Record record) throws IGateException {
		// Because && binds tighter than ||, any record counts while extracting; otherwise only
		// 0600 with process code 001 or 002 does.
		return extracting || "0600".equals(getMessageCode(record))
				&& ("001".equals(getProcessCode(record)) || "002".equals(getProcessCode(record)));
	}

	@Override
	protected boolean openFileRecv(Record record) throws IGateException {
		adapterParameter.setRequestStartTimestamp(new Date());
		// Extracting side: the peer's 0600/008 has arrived, so a receive-side repository entry is
		// created if needed and extracting is switched off.
		if(extracting) {
			if(null == fileRepository) createReceiveFileRepository(fileDate, fileName, fileSequence, false);
			setReceivedRecord(record);
			extracting = false;
		} else {
			var response = "000";
			fileRepository = fileUtils.getFileRepository(new FileRepositoryPK('R', adapter.getAdapterId(), fileDate, fileName, fileSequence));
			// An unknown file is accepted only when an interface can be resolved or
			// unknownInterfaceMode is on. Otherwise responseInterface is sent and fileRepository
			// stays null, so no file is opened.
			if(null == fileRepository) {
				setInterface();
				if(null == interfaceMeta && !unknownInterfaceMode) {
					response = responseInterface;
					var iGateActivityException = new IGateActivityException(getId(), "EGAT0047", "[EGAT0047] Unrecognized file {1} at {0}", adapter.getAdapterId(), fileName);
					if(logger.isWarnEnabled()) logger.warn(iGateActivityException.getMessage(), iGateActivityException);
					ExceptionManager.handleException(iGateActivityException);
				} else {
					createReceiveFileRepository(fileDate, fileName, fileSequence, false);
				}
			} else if(fileRepository.isReceived()) {
				// A file marked received is refused with responseTransferred; clearing
				// fileRepository makes isRecvDone report true.
				response = responseTransferred;
				fileRepository = null;
			} else {
				interfaceMeta = null != fileRepository.getInterfaceServiceId() ? (Interface)interfaceManager.get(fileRepository.getInterfaceServiceId()) : null;
				transactionContextBean.setValue("TID", fileRepository.getTransactionId());
			}
			if(null != fileRepository) {
				transactionContextBean.setValue("IID", fileRepository.getInterfaceServiceId());
				// The peer's announced file size is the fallback body length, so for a peer
				// announcing 100 with no file.body.length property, each record is 100 bytes.
				setRecordLength(fileRepository.getInterfaceServiceId(), interfaceMeta, (int)getFileSize(record));
			}
			// The reply echoes the request's process code, so 001 (first file) and 002 (next file)
			// are both answered in kind.
			writeMessage(create0600("0610", response, getProcessCode(record), -1));
		}
		if(null != fileRepository) {
			fileRepository.setFileStatus('A');
			fileUtils.updateStatus(fileRepository, false);
			
			try {
				// Writing starts at offset 0, so any partial content from an earlier attempt is
				// overwritten from the start.
				openWriteFileChannel(new File(fileRepository.getFilePath()).toPath(), 0L);
			} catch(IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			
			// The first file packet must be the 0320 header with block 0.
			record = readMessage(defaultPredicate.and(readed->"0320".equals(getMessageCode(readed)) && 0 == getBlockNo(readed)));
			// The buffer holds whole records only: with dataMax 4096, dataOffset 55 and bodyLength
			// 100, (4041 / 100) * 100 gives 4000 bytes. With no body length it takes the full
			// payload room.
			this.dataBuffer = ByteBuffer.allocateDirect(0 < bodyLength ? (readSocket.getDataMax() - dataOffset) / bodyLength * bodyLength : (readSocket.getDataMax() - dataOffset));
			copyDataToBuffer(record, IFileConverter.LineType.Header, dataBuffer);
			
			try {
				NIOUtils.writeFully(fileChannel, dataBuffer);
				fileRepository.setFileOffset(fileChannel.position());
			} catch(IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			fileUtils.updateOffset(fileRepository);
			
			// Acknowledges the header with 0330 block 0, echoing its data.
			writeMessage(create0320("0330", 0, 0, 1, (byte[])getData(record)));
			seqNo = 0;
			blockNo = 0;
			// Block counters start at 0 so the first body 0320 opens block 1 in isDataPacket.
			needMissingCheck = false;
			fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
		}
		return true;
	}
	
	@Override
	protected boolean isRecvDone() throws IGateException {
		// True once the file was refused in openFileRecv or closeFileRecv has finished with it.
		return null == fileRepository;
	}

	@Override
	protected boolean isDataPacket(Record record) throws IGateException {
		switch(getMessageCode(record)) {
		case "0310":
			// A 0310 is a resent packet and never starts a new block; it is accepted only for the
			// current block unless block checks are optional.
			return blockCheckOptional || getBlockNo(record) == blockNo;
		case "0320":
			switch(getBlockNo(record)) {
			// Block 0 is the header and 9999 the trailer, so neither is body data.
			case 0:
			case 9999:
				return false;
			default:
				// The first 0320 after a completed gap check opens the next block: blockNo 2
				// becomes 3, expected sequence resets to 1 and buffered packets are discarded.
				// This relies on blocks arriving in order.
				if(!needMissingCheck) {
					blockNo++;
					seqNo = 1;
					needMissingCheck = true;
					sequenceMap.clear();
				}
				return blockCheckOptional || getBlockNo(record) == blockNo;
			}
		default:
			return false;
		}
	}

	@Override
	protected void onDataPacket(Record record) throws IGateException {
		int curSeqNo = getSequenceNo(record);
		// Only the expected sequence number is written, which keeps the file in order. For
		// example, with seqNo 3, packet 5 is buffered, packet 3 is written and seqNo becomes 4,
		// and a repeated packet 2 is ignored.
		if(curSeqNo == seqNo) {
			copyDataToBuffer(record, IFileConverter.LineType.Body, dataBuffer);
			
			try {
				NIOUtils.writeFully(fileChannel, dataBuffer);
				fileRepository.setFileOffset(fileChannel.position());
			} catch(IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			
			seqNo++;
		} else if(curSeqNo > seqNo) {
			// Packets ahead of the gap wait in the sorted map until onMissingCheck can write them.
			sequenceMap.put(getSequenceNo(record), record);
		}
	}

	@Override
	protected boolean isMissingCheck(Record record) throws IGateException {
		// A 0620 asks for the gap status of the current block, unless block checks are optional.
		return "0620".equals(getMessageCode(record)) && (blockCheckOptional || getBlockNo(record) == blockNo);
	}

	@Override
	protected void onMissingCheck(Record record) throws IGateException {
		// The peer sends the last sequence number it sent in this block; values below 0 or above
		// the socket's data maximum are rejected with EGAT0040.
		int curSeqNo = getSequenceNo(record);
		int missingCount = 0;
		if(0 > curSeqNo || readSocket.getDataMax() < curSeqNo)
			throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", adapter.getAdapterId(), "onMissingCheck", Integer.toString(curSeqNo));
		
		// send missing sequence numbers
		var sb = new StringBuffer(curSeqNo);
		// Sequences before seqNo are already written, so they are all marked '1'.
		for(int idx = 1; seqNo > idx; idx++) sb.append('1');
		for(int idx = seqNo; curSeqNo >= idx; idx++) {
			if(sequenceMap.containsKey(Integer.valueOf(idx))) {
				// Buffered packets are written only while no gap has been seen; each call advances
				// seqNo along with idx. Packets after a gap stay in the map for the next check.
				if(0 == missingCount) onDataPacket(sequenceMap.remove(Integer.valueOf(idx)));
				sb.append('1');
			} else {
				// Example: seqNo 3, last 6 and buffered {4, 6} produce "110101" with a count of 2,
				// and nothing is written because 3 is missing.
				sb.append('0');
				missingCount++;
			}
		}
		// With no gaps the block is complete: the offset is saved and the next 0320 may open a new
		// block.
		if(0 == missingCount) {
			fileUtils.updateOffset(fileRepository);
			needMissingCheck = false;
		}
		writeMessage(create0300(blockNo, curSeqNo, missingCount, sb.toString()));
	}
	
	@Override
	protected boolean isCloseRecv(Record record) throws IGateException {
		// The trailer (block 9999) ends the body phase of the current file.
		return "0320".equals(getMessageCode(record)) && 9999 == getBlockNo(record);
	}
	
	@Override
	protected boolean closeFileRecv() throws IGateException {
		if(null != fileRepository) {
			// Reads the trailer again through readMessage with the same filter; block 9999 is only
			// accepted here.
			var record = readMessage(defaultPredicate.and(readed->"0320".equals(getMessageCode(readed)) && 9999 == getBlockNo(readed)));
			copyDataToBuffer(record, IFileConverter.LineType.Trailer, dataBuffer);
			
			try {
				NIOUtils.writeFully(fileChannel, dataBuffer);
				fileRepository.setFileOffset(fileChannel.position());
			} catch(IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			
			// Acknowledges the trailer with 0330, block 9999 and sequence 999, echoing its data.
			writeMessage(create0320("0330", 9999, 999, 1, (byte[])getData(record)));
			closeFileChannel(null);
			fileUtils.updateOffset(fileRepository);
			
			IGateActivityException te = null;
			// If the last block never passed a gap check, the file is marked 'E' and EGAT0046 is
			// reported. Otherwise the written offset becomes the file length and the file is
			// marked 'D'.
			if(needMissingCheck) {
				fileRepository.setFileStatus('E');
				fileUtils.updateStatus(fileRepository, true);
				te = new IGateActivityException(getId(), "EGAT0046", "[EGAT0046] Invalid File Size {2} of {1} at {0}",
						adapter.getAdapterId(), fileRepository.getPk().getFileName(), 0);
				if(logger.isWarnEnabled()) logger.warn(te.getMessage(), te);
				ExceptionManager.handleException(te);
			} else {
				fileRepository.setFileLength(fileRepository.getFileOffset());
				fileUtils.updateLength(fileRepository);
				fileRepository.setFileStatus('D');
				fileUtils.updateStatus(fileRepository, true);
				updateReservedSchedule();
			}
			adapterParameter.setRequestEndTimestamp(new Date());
			fileUtils.saveFileLog(true, adapterParameter, fileRepository, te);
			fileRepository = null;
		}

		// After a file, the peer must send 0600 with 002, which carries the next file's date and
		// name and returns false, or 003, which returns true.
		var record = readMessage(defaultPredicate.and(readed->"0600".equals(getMessageCode(readed)) && ("002".equals(getProcessCode(readed)) || "003".equals(getProcessCode(readed)))));
		setReceivedRecord(record);
		if("002".equals(getProcessCode(record))) {
			fileDate = getFileDate(record);
			fileName = getFileName(record);
			return false;
		}

		return true;
	}

	@Override
	protected boolean openFileSend() throws IGateException {
		adapterParameter.setRequestStartTimestamp(new Date());
		// The service for the file must define file.body.length, because the fallback length here
		// is 0.
		service = (Service)serviceManager.get(fileRepository.getInterfaceServiceId());
		setRecordLength(fileRepository.getInterfaceServiceId(), service, 0);

		if(extracting) {
			// Extracting side: the peer already accepted in open(), so the status only moves to
			// 'A'.
			fileRepository.setFileStatus('A');
			fileUtils.updateStatus(fileRepository, true);
		} else {
			fileDate = fileRepository.getPk().getFileDate();
			fileName = fileRepository.getPk().getFileName();
			// sendMode is 001 for the first file and 002 after closeFileSend, and the reply must
			// echo it.
			var record = sendMessage(create0600("0600", null, sendMode, -1), defaultPredicate.and(readed->"0610".equals(getMessageCode(readed)) && sendMode.equals(getProcessCode(readed))));

			var response = getResponse(record);
			// The peer already has this file: it is marked 'D' and skipped, and manyMode decides
			// whether sending continues.
			if(responseTransferred.equals(response)) {
				fileRepository.setFileStatus('D');
				fileUtils.updateStatus(fileRepository, false);
				fileRepository = null;
				return manyMode;
			} else if(!"000".equals(response)) {
				// Any other refusal marks the file 'E' with the delivery count updated, and the
				// caller gets false.
				fileRepository.setFileStatus('E');
				fileUtils.updateStatusWithDeliveryCount(fileRepository);
				var iGateActivityException = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), response);
				if(logger.isWarnEnabled()) logger.warn(iGateActivityException.getMessage(), iGateActivityException);
				ExceptionManager.handleException(iGateActivityException);
				fileUtils.saveFileLog(false, adapterParameter, fileRepository, iGateActivityException);
				fileRepository = null;
				return false;
			}
		}

		// Buffer capacity is a whole number of records that fits the write socket;
		// sendMissingData's offset formula depends on every full packet using exactly this
		// capacity.
		dataBuffer = ByteBuffer.allocateDirect((writeSocket.getDataMax() - dataOffset) / bodyLength * bodyLength);
		try {
			openReadFileChannel(new File(fileRepository.getFilePath()).toPath(), 0L);
			// The header is read from offset 0 and sent alone as block 0. The reply must be 0330
			// with block 0 unless block checks are optional.
			copyFileToBuffer(IFileConverter.LineType.Header, dataBuffer);
			fileRepository.setFileOffset(fileChannel.position());
		} catch(IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
		}
		var data = new byte[dataBuffer.limit()];
		dataBuffer.get(data);
		sendMessage(create0320("0320", 0, 0, 1, data), defaultPredicate.and(readed->"0330".equals(getMessageCode(readed)) && (blockCheckOptional || 0 == getBlockNo(readed))));

		// Body blocks are numbered from 1, matching the receiver's increment from 0.
		blockNo = 1;
		fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
		return true;
	}

	@Override
	protected boolean isSendDone() throws IGateException {
		// finish if no file repository or all body data is sent
		return null == fileRepository || fileRepository.getFileLength() - trailerLength <= fileRepository.getFileOffset();
	}

	@Override
	protected void sendNormalData() throws IGateException {
		var data = new byte[dataBuffer.capacity()];
		// Each call sends one block of at most sequencePerBlock packets numbered from 1; seqNo
		// ends one past the last packet, which sendMissingCheck relies on.
		seqNo = 1;
		int count;
		while(sequencePerBlock >= seqNo) {
			try {
				count = copyFileToBuffer(IFileConverter.LineType.Body, dataBuffer);
				// transferTotal counts records, not packets; close() reports it in 0600/003 unless
				// that total is optional.
				transferTotal += count;
			} catch(IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			// A count of 0 means the trailer was reached, so the block ends short.
			if(0 >= count) break;
			int readed = dataBuffer.limit();
			// The array is reallocated only when the packet size changes, as it does for the last,
			// shorter packet.
			if(data.length != readed) data = new byte[readed];
			dataBuffer.get(data);
			writeMessage(create0320("0320", blockNo, seqNo, count, data));
			seqNo++;
		}
	}

	@Override
	protected Object sendMissingCheck() throws IGateException {
		// check missing of current block
		var record = sendMessage(create0620(blockNo, seqNo - 1), defaultPredicate.and(readed->"0300".equals(getMessageCode(readed))
				&& (blockCheckOptional || getBlockNo(readed) == blockNo)));
		var response = getResponse(record);
		if(!"000".equals(response)) throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), response);
		int missingCount = getMissingCount(record);
		// No gaps: the current read position is saved as the confirmed offset and the next block
		// number is prepared.
		if(0 == missingCount) {
			try {
				fileRepository.setFileOffset(fileChannel.position());
			} catch(IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			fileUtils.updateOffset(fileRepository);
			blockNo++;
			return null;
		}

		// collect missing sequence numbers to resend
		char[] seqs = ((String)getMissingSequences(record)).toCharArray();
		var missingSeqs = new int[missingCount];
		// Each '0' in the bitmap is a missing packet, numbered from 1; "110101" with a count of 2
		// gives [3, 5].
		for(int ix = 0, iy = 0; seqs.length > ix && missingSeqs.length > iy; ix++) if('0' == seqs[ix]) missingSeqs[iy++] = ix + 1;
		return missingSeqs;
	}

	@Override
	protected void sendMissingData(Object missingDataInfo) throws IGateException {
		var data = new byte[dataBuffer.capacity()];
		// Saved so that, after the resends, reading can continue where the block ended.
		final long position;
		try {
			position = fileChannel.position();
		} catch(IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
		}
		for(int seq : (int[])missingDataInfo) {
			int count;
			try {
				// Packet offset = header + (packets before it) * capacity. For header 100, block
				// 2, 100 per block, sequence 3 and capacity 4000, that is 100 + 102 * 4000 =
				// 408,100.
				fileChannel.position(headerLength + ((long) (blockNo - 1) * sequencePerBlock + seq - 1) * dataBuffer.capacity());
				count = copyFileToBuffer(IFileConverter.LineType.Body, dataBuffer);
			} catch(IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			int readed = dataBuffer.limit();
			if(data.length != readed) data = new byte[readed];
			dataBuffer.get(data);
			// Resends go out as 0310 with their original block and sequence, which the receiver
			// accepts in isDataPacket.
			writeMessage(create0320("0310", blockNo, seq, count, data));
		}
		try {
			fileChannel.position(position);
		} catch(IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
		}
	}

	@Override
	protected boolean closeFileSend() throws IGateException {
		IGateActivityException iGateActivityException = null;
		if(null != fileRepository) {
			try {
				// The channel is expected to sit at the trailer, so exactly trailerLength bytes
				// are read.
				copyFileToBuffer(IFileConverter.LineType.Trailer, dataBuffer);
				fileRepository.setFileOffset(fileChannel.position());
			} catch(IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			closeFileChannel(null);
			
			var data = new byte[dataBuffer.limit()];
			dataBuffer.get(data);
			// Sends the trailer as block 9999, sequence 999, and waits for the matching 0330.
			var record = sendMessage(create0320("0320", 9999, 999, 1, data), defaultPredicate.and(readed->"0330".equals(getMessageCode(readed)) && (blockCheckOptional || 9999 == getBlockNo(readed))));
			
			fileUtils.updateOffset(fileRepository);
			var response = getResponse(record);
			if("000".equals(response)) {
				fileRepository.setFileStatus('D');
				fileUtils.updateStatus(fileRepository, true);
			} else {
				fileRepository.setFileStatus('E');
				fileUtils.updateStatusWithDeliveryCount(fileRepository);
				iGateActivityException = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), response);
				if(logger.isWarnEnabled()) logger.warn(iGateActivityException.getMessage(), iGateActivityException);
				ExceptionManager.handleException(iGateActivityException);
			}
			adapterParameter.setRequestEndTimestamp(new Date());
			fileUtils.saveFileLog(true, adapterParameter, fileRepository, iGateActivityException);
			fileRepository = null;
		}

		// Any later file in this session is offered with 0600/002.
		sendMode = "002";
		// Returns true to end the session on error or when manyMode is off; activateSend is tried
		// only when neither holds, and a false from it also ends the session.
		return null != iGateActivityException || !manyMode || !activateSend();
	}

	@Override
	protected boolean isClose(Record record) throws IGateException {
		return "0600".equals(getMessageCode(record)) && "003".equals(getProcessCode(record));
	}

	@Override
	protected void close() throws IGateException {
		// The sender ends with 0600/003 carrying the record total, or no total when it is
		// optional, and waits for 0610/003.
		if(sending) sendMessage(create0600("0600", null, "003", transferTotalOptional ? -1 : transferTotal), defaultPredicate.and(readed->"0610".equals(getMessageCode(readed)) && "003".equals(getProcessCode(readed))));
		else {
			var record = readMessage(defaultPredicate.and(readed->"0600".equals(getMessageCode(readed)) && "003".equals(getProcessCode(readed))));
			// The receiver echoes the peer's total, so without the optional flag the field must
			// hold a Number.
			writeMessage(create0600("0610", "000", "003", transferTotalOptional ? -1 : ((Number)record.getFieldValue("BODY\\" + FIELD_TRANSFER_TOTAL)).intValue()));
		}
	}

	@Override
	protected Object composeMessage(Record record) throws IGateException {
		var data = (byte[])super.composeMessage(record);
		// When a length header is in use, it is written into the finished packet at lengthOffset,
		// using the file.charset property (ms949 by default) and the adapter's endian.
		if(lengthHeader) {
			try {
				PacketUtils.replaceLength(adapter.getProperty("file.charset", "ms949"), adapter.getEndian(), 'D',
						lengthLength, lengthCompensation, data, lengthOffset);
			} catch(RuntimeException | Error e) {
				throw e;
			} catch(Exception e) {
				// Checked exceptions are wrapped, while runtime exceptions and Errors pass through
				// unchanged.
				throw new RuntimeException(e);
			}
		}
		return data;
	}
	
	@Override
	protected void makeLoggingData(boolean isRequestData, AdapterParameter param, Record record) {
		try {
			// Unless file data logging is on, 0310/0320 packets are cut to their first dataOffset
			// bytes, so file content stays out of the log.
			if(null != record && !loggingFileData) {
				switch(getMessageCode(record)) {
				case "0310":
				case "0320":
					byte[] data = new byte[dataOffset];
					if(isRequestData) {
						System.arraycopy((byte[])param.getRequestData(), 0, data, 0, data.length);
						param.setRequestData(data);
					} else {
						System.arraycopy((byte[])param.getResponseData(), 0, data, 0, data.length);
						param.setResponseData(data);
					}
				}
			}
		} catch(Throwable t) {
			// Any logging failure is only warned about, so it cannot stop the transfer.
			if(logger.isWarnEnabled()) logger.warn(t.getMessage(), t);
		}
	}

	@Override
	protected String getFieldId(AbstractFileProtocol.FieldCode fieldCode) {
		// Maps each protocol field to its record path under HEAD or BODY; fields not listed give
		// null.
		switch(fieldCode) {
		case Organization: return "HEAD\\OrganizationCode";
		case Message: return "HEAD\\MessageCode";
		case FileName: return "HEAD\\FileName";
		case Transfer: return "HEAD\\TransferCode";
		case Response: return "HEAD\\ResponseCode";
		case FileDate: return "HEAD\\FileDate";
		case FileSize: return "HEAD\\FileSize";
		case Transmit: return "BODY\\Transmit";
		case FileTransfer: return "BODY\\FileTransfer";
		case BlockNo: return "BODY\\BlockNo";
		case SequenceNo: return "BODY\\SequenceNo";
		case DataSize: return "BODY\\DataSize";
		case Data: return "BODY\\Data";
		case MissingCount: return "BODY\\MissingCount";
		case MissingSequences: return "BODY\\MissingSequences";
		case Process: return "BODY\\ProcessCode";
		case UserId: return "BODY\\UserId";
		case Password: return "BODY\\Password";
		default:  return null;
		}
	}
	
	/**
	 * Check health check packet
	 * @param record
	 * @return true if handled
	 * @throws IGateException
	 */
	protected boolean doHealthCheck(final Record record) throws IGateException {
		String kind;
		// Same test as defaultPredicate, but a null record gives false and a write failure
		// propagates to the caller.
		kind = null != record ? getMessageCode(record) + "/" + getFileName(record).trim() : null;
		if("0800/301".equals(kind)) {
			writeMessage(create0810(record));
			return true;
		}
		return false;
	}
	
	/**
	 * Get record length from interface-service property
	 * @param metaId
	 * @param propertiedMeta
	 * @param length
	 * @throws IGateException
	 */
	protected void setRecordLength(final String metaId, final PropertiedMeta propertiedMeta, final int length) throws IGateException {
		// With no meta, bodyLength 0 makes copyDataToBuffer store packet data as it arrives,
		// without record sizes.
		if(null == propertiedMeta) bodyLength = 0;
		else {
			bodyLength = propertiedMeta.getProperty("file.body.length", length);
			if(0 >= bodyLength) throw new IGateActivityException(getId(), "EGAT0044", "[EGAT0044] Invalid Record''s Length {1} at {0}", metaId, Integer.toString(bodyLength));
			// Header and trailer default to the body length; with file.body.length 100 and no
			// other properties, all three are 100.
			headerLength = propertiedMeta.getProperty("file.header.length", bodyLength);
			trailerLength = propertiedMeta.getProperty("file.trailer.length", bodyLength);
		}
	}

	/**
	 * Copy received record data to buffer
	 * @param record
	 * @param lineType
	 * @param dataBuffer
	 * @throws IGateException
	 */
	protected void copyDataToBuffer(final Record record, final IFileConverter.LineType lineType, final ByteBuffer dataBuffer) throws IGateException {
		dataBuffer.clear();
		// Without a body length, the whole data field is copied, whatever its type.
		if(0 >= bodyLength) dataBuffer.put((byte[])getData(record));
		else switch(lineType) {
		case Header:
			// Header and trailer copies take exactly their configured lengths, so the received
			// data must be at least that long.
			dataBuffer.put((byte[])getData(record), 0, headerLength);
			break;
		case Body: {
			var data = (byte[])getData(record);
			// Computed as long so a large count cannot overflow int; for 40 records of 100 bytes,
			// size is 4000. It must be non-negative, no more than the data and no more than the
			// buffer room.
			long size = (long)getDataSize(record) * bodyLength;
			if(0 > size || data.length < size || dataBuffer.remaining() < size)
				throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", adapter.getAdapterId(), "copyDataToBuffer", Long.toString(size));
			dataBuffer.put(data, 0, (int)size);
			break;
		}
		case Trailer:
			dataBuffer.put((byte[])getData(record), 0, trailerLength);
			break;
		}
		// Flipped so the following writeFully writes from position 0 up to what was copied.
		dataBuffer.flip();
	}

	/**
	 * Read file data into buffer
	 * @param lineType
	 * @param dataBuffer
	 * @return number of records read
	 * @throws IOException
	 */
	protected int copyFileToBuffer(IFileConverter.LineType lineType, final ByteBuffer dataBuffer) throws IOException {
		switch(lineType) {
		case Header:
			// Reads headerLength bytes from the current channel position, which is 0 after
			// openReadFileChannel.
			dataBuffer.position(0);
			dataBuffer.limit(headerLength);
			NIOUtils.readFully(fileChannel, dataBuffer);
			dataBuffer.flip();
			return 1;
		case Body:
			long offset = fileChannel.position();
			long limit = offset + dataBuffer.capacity();
			long size = fileRepository.getFileLength() - trailerLength;
			int count = 0;
			// Counts whole records that fit the buffer and lie before the trailer. For example,
			// position 9,700, capacity 4000 and body end 10,000 give 3 records, so 300 bytes are
			// read.
			while(offset < limit && offset < size) {
				offset += bodyLength;
				count++;
			}
			dataBuffer.position(0);
			// Since capacity is a multiple of bodyLength, the limit never exceeds capacity; a
			// count of 0 reads nothing.
			dataBuffer.limit(bodyLength * count);
			NIOUtils.readFully(fileChannel, dataBuffer);
			dataBuffer.flip();
			return count;
		case Trailer:
			dataBuffer.position(0);
			dataBuffer.limit(trailerLength);
			NIOUtils.readFully(fileChannel, dataBuffer);
			dataBuffer.flip();
			return 1;
		}
		return 0;
	}
	
	/**
	 * Make missing check response (0300)
	 * @param block
	 * @param seq
	 * @param count
	 * @param missingCheck
	 * @return missing check response (0300) message record
	 * @throws IGateException
	 */
	protected Record create0300(int block, int seq, int count, String missingCheck) throws IGateException {
		var record = createRecord("0300");
		setHeader(record, "0300", "000", bodyLength);
		// The file transfer code depends on center and sending as described in initialize.
		setFileTransferCode(record, center ? sending ? fileTransferCode[1] : fileTransferCode[0] : sending ? fileTransferCode[0] : fileTransferCode[1]);
		setBlockNo(record, block);
		setSequenceNo(record, seq);
		setMissingCount(record, count);
		setMissingSequences(record, missingCheck);
		return record;
	}
	
	/**
	 * Make data packet
	 * @param kind
	 * @param block
	 * @param seq
	 * @param count
	 * @param data
	 * @return data packet message record
	 * @throws IGateException
	 */
	protected Record create0320(String kind, int block, int seq, int count, byte[] data) throws IGateException {
		var record = createRecord(kind);
		switch(block) {
		// Block 0 carries the header length, 9999 the trailer length and any other block the body
		// length, as the file size field.
		case 0: setHeader(record, kind, null, headerLength); break;
		case 9999: setHeader(record, kind, null, trailerLength); break;
		default: setHeader(record, kind, null, bodyLength);
		}
		setFileTransferCode(record, center ? sending ? fileTransferCode[1] : fileTransferCode[0] : sending ? fileTransferCode[0] : fileTransferCode[1]);
		setBlockNo(record, block);
		setSequenceNo(record, seq);
		setDataSize(record, count);
		setData(record, data);
		return record;
	}

	/**
	 * Make standard message
	 * @param kind
	 * @param response
	 * @param business
	 * @param transferTotal total count, not set if negative
	 * @return request message record
	 * @throws IGateException
	 */
	protected Record create0600(String kind, String response, String business, final int transferTotal) throws IGateException {
		// Ten characters from index 4 of the standard date format fill the Transmit field.
		final var datetime = PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(4, 14);
		var record = createRecord(kind);
		setHeader(record, kind, response, bodyLength);
		setFileTransferCode(record, center ? sending ? fileTransferCode[1] : fileTransferCode[0] : sending ? fileTransferCode[0] : fileTransferCode[1]);
		setTransmit(record, datetime);
		setProcessCode(record, business);
		// Credentials go only into a 0600/001 request, and only when a user id is configured; the
		// password is added only when one is also set.
		if("0600".equals(kind) && "001".equals(business)) {
			if(!StringUtils.isBlank(adapter.getProperty("file.userId", (String)null))) {
				setUserId(record, adapter.getProperty("file.userId", (String)null));
				if(!StringUtils.isBlank(adapter.getProperty("file.password", (String)null))) setPassword(record, Password.decrypt(adapter.getProperty("file.password", (String)null)));
			}
		}
		// A negative total leaves the TransferTotal field unset.
		if(0 <= transferTotal) record.setFieldValue("BODY\\" + FIELD_TRANSFER_TOTAL, transferTotal);
		return record;
	}
	
	/**
	 * Make missing check request (0620)
	 * @param block
	 * @param seq
	 * @return missing check request (0620) message record
	 * @throws IGateException
	 */
	protected Record create0620(final int block, final int seq) throws IGateException {
		var record = createRecord("0620");
		setHeader(record, "0620", null, bodyLength);
		setFileTransferCode(record, center ? sending ? fileTransferCode[1] : fileTransferCode[0] : sending ? fileTransferCode[0] : fileTransferCode[1]);
		setBlockNo(record, block);
		setSequenceNo(record, seq);
		return record;
	}
	
	/**
	 * Make health check response
	 * @param request
	 * @return health check response record
	 * @throws IGateException
	 */
	protected Record create0810(final Record request) throws IGateException {
		// The request record itself becomes the reply; a length of 0 leaves its file size field
		// unchanged.
		setHeader(request, "0810", "000", 0);
		setTransmit(request, PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(4, 14));
		return request;
	}
	
	/**
	 * Set message header fields 
	 * @param record
	 * @param kind
	 * @param response
	 * @param recordLength
	 * @throws IGateException
	 */
	protected void setHeader(final Record record, final String kind, final String response, final int recordLength) throws IGateException {
		// Organization is written only when configured; file name and date come from the current
		// fileName and fileDate fields.
		if(!StringUtils.isBlank(adapter.getProperty("file.organization", (String)null))) setOrganizationCode(record, adapter.getProperty("file.organization", (String)null));
		setMessageCode(record, kind);
		setFileName(record, fileName);
		setTransferCode(record, center ? messageTransferCode[1] : messageTransferCode[0]);
		if(null != response) setResponse(record, response);
		setFileDate(record, fileDate);
		// The file size is written only for lengths from 1 to recordLengthLimit, so with the
		// default 999 a length of 1200 is left out.
		if(0 < recordLength && recordLengthLimit >= recordLength) setFileSize(record, recordLength);
	}
}
