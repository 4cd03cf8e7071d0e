/*
 * Implements one side of a block-based file transfer protocol over socket sessions, in which
 * either peer may send or receive a file. open() settles direction and resume position through a
 * 0600/0610 exchange. A 0320 header at block 0 is followed by blocks of up to sequencePerBlock
 * numbered 0320 data packets and then a 0320 trailer at block 9999. After each block a 0620/0300
 * missing check reports the gaps, which are resent as 0310. close() ends the session with the 0600
 * process codes 003 and 004. The shared fields blockNo, seqNo, dataBuffer, needMissingCheck and
 * sequenceMap carry progress between the hooks the base class calls, so those hooks must run in
 * protocol order.
 */
package com.quaredex.igate.activity.adapter.file.ccrs;

import com.quaredex.igate.activity.adapter.file.AbstractFileProtocol;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.file.IFileConverter.LineType;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.log.FileRepository;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Record lengths come from the interface or service metadata of the file repository entry, and
 * file offsets are derived from block and sequence numbers, so a transfer can resume in the middle
 * of a file.
 */
public class CcrsLoan extends AbstractFileProtocol {

	public static final String FIELD_TRANSFER_TOTAL = "TransferTotal";

	/**
	 * Two one-character transfer codes: index 0 and index 1 are chosen by the center flag together
	 * with the direction, both when reading the direction in open() and when stamping outgoing
	 * records.
	 */
	protected String[] fileTransferCode;
	protected String[] messageTransferCode;
	/**
	 * Response codes sent in 0610 replies: a foreign organization, a file already transferred, and
	 * no file to send. Each can be overridden by an adapter property.
	 */
	protected String responseOrganization = "990";
	protected String responseTransferred = "220";
	protected String responseInterface = "330";
	protected String responseNoFiles = "350";

	/**
	 * Number of data packets in a block before a missing check is due; it is also the divisor in
	 * every offset and block calculation.
	 */
	protected int sequencePerBlock = 100;

	/**
	 * Lengths in bytes of the file header, of each fixed-length body record (0 means unstructured
	 * data) and of the trailer, set by setRecordLength.
	 */
	protected int headerLength;
	protected int bodyLength;
	protected int trailerLength;

	/**
	 * Current block and sequence position: block 0 is the header, 9999 is the trailer, and data
	 * blocks count up from 1. The value 0 in both fields marks that no data has moved yet.
	 */
	protected int blockNo;
	protected int seqNo;
	protected int transferTotal;

	/**
	 * Holds one sequence worth of file bytes; its capacity is the number of bytes each sequence
	 * covers in calculateFileOffset.
	 */
	private ByteBuffer dataBuffer;
	/**
	 * True while the current receive block has not yet passed a missing check with no gaps; while
	 * it is set, isDataPacket will not start a new block, and closeFileRecv marks the file as
	 * failed.
	 */
	private boolean needMissingCheck;
	/**
	 * Packets ahead of the expected sequence in the current block, kept in sequence order until
	 * the gap before them is filled.
	 */
	private Map<Integer, Record> sequenceMap = new TreeMap<>();

	public CcrsLoan(Activity meta) {
		super(meta, true);

		// A write is retried up to three times, and data starts at byte 51 of each packet; this
		// offset sizes the buffer and the truncated log copies.
		writeRetry = 3;

		dataOffset = 51;
	}

	@Override
	protected void initialize(Object... args) throws IGateException {
		super.initialize(args);

		String opt;

		// Only the first two characters of each code property are used; a value shorter than two
		// characters makes charAt throw.
		opt = adapter.getProperty("file.code.fileTransfer", "RS");
		fileTransferCode = new String[] { Character.toString(opt.charAt(0)), Character.toString(opt.charAt(1)) };
		opt = adapter.getProperty("file.code.messageTransfer", "BC");
		messageTransferCode = new String[] { Character.toString(opt.charAt(0)), Character.toString(opt.charAt(1)) };

		responseOrganization = adapter.getProperty("file.response.organization", responseOrganization);
		responseTransferred = adapter.getProperty("file.response.transferred", responseTransferred);
		responseInterface = adapter.getProperty("file.response.interface", responseInterface);
		responseNoFiles = adapter.getProperty("file.response.notExist", responseNoFiles);

		sequencePerBlock = adapter.getProperty("file.block.sequenceNo", sequencePerBlock);
	}

	/**
	 * Three paths: a passive side with no direction set reads the peer's 0600 and replies; an
	 * active sender announces its next pending file; an active receiver asks the peer for a named
	 * file. A true return means file data is expected to follow.
	 */
	@Override
	protected boolean open() throws IGateException {
		if (!sending && !extracting) {
			Record record = null;
			Object readedData = adapterParameter.getRequestData();
			try {
				// A health-check poll is answered inside doHealthCheck and yields no record, so
				// open() returns false without logging.
				record = doHealthCheck(readedData) ? null : (Record) parseMessage(readedData);
				if (null == record)
					return false;
				// The peer's transfer code fixes the direction: for a center, a code equal to
				// fileTransferCode[1] means this side sends; otherwise fileTransferCode[0] does.
				// extracting and sending are set together.
				extracting = sending = center ? fileTransferCode[1].equals(getFileTransferCode(record)) : fileTransferCode[0].equals(getFileTransferCode(record));
			} catch (Throwable e) {
				// The received frame is logged as the response, with the request timestamps, both
				// when parsing fails and when it succeeds, under the code SFR or IFR depending on
				// the direction.
				if (null != loggingActivity && null != readedData) {
					adapterParameter.setResponseData(readedData);
					adapterParameter.setResponseStartTimestamp(adapterParameter.getRequestStartTimestamp());
					adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestEndTimestamp());
					makeLoggingData(false, adapterParameter, record);
					loggingData((sending ? 'S' : 'I') + "FR", adapterParameter);
				}
				throw e;
			}
			if (null != loggingActivity && null != readedData) {
				adapterParameter.setResponseData(readedData);
				adapterParameter.setResponseStartTimestamp(adapterParameter.getRequestStartTimestamp());
				adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestEndTimestamp());
				makeLoggingData(false, adapterParameter, record);
				loggingData((sending ? 'S' : 'I') + "FR", adapterParameter);
			}

			String kind = (String) getMessageCode(record);
			switch (kind) {
			case "0600":
				kind += "/" + getProcessCode(record);
				// Only process code 001 (start) and 006 (resume) are accepted for a 0600.
				if (!"0600/001".equals(kind) && !"0600/006".equals(kind))
					throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", adapter.getAdapterId(), "open", kind);

				Object response = "000";

				fileName = getFileName(record);
				// The organization check passes when no file.organization property is set or when
				// it equals the organization code in the request.
				if (StringUtils.isBlank(adapter.getProperty("file.organization", (String) null)) || Objects.equals(adapter.getProperty("file.organization", (String) null), getOrganizationCode(record))) {
					if (extracting) { // 송신
						// The file date is the first eight characters of the peer's Transmit
						// field; the first pending send for that date, name and adapter is
						// selected.
						fileDate = getTransmit(record).substring(0, 8);
						List<FileRepository> list = fileUtils.getSending(fileDate, fileName, adapter.getAdapterId());
						if (list.isEmpty()) {
							response = responseNoFiles;
						} else {
							fileSends = new ArrayList<>(0);
							fileRepository = list.get(0);
							transactionContextBean.setValue("TID", fileRepository.getTransactionId());
							transactionContextBean.setValue("SID", fileRepository.getInterfaceServiceId());
							// When resuming, the number of sequences already sent is worked out
							// from the stored offset, and it is split into block and sequence only
							// if the offset ends exactly on a sequence boundary. Example: capacity
							// 4000, header 96, 100 per block, offset 600096 gives 150 sequences,
							// then block 2 and sequence 51.
							if (continueMode && 0L < fileRepository.getFileOffset()) {
								service = (Service) serviceManager.get(fileRepository.getInterfaceServiceId());
								setRecordLength(fileRepository.getInterfaceServiceId(), service);
								dataBuffer = ByteBuffer.allocateDirect(calculateDataSize(writeSocket));
								seqNo = calculateSequenceCount(fileRepository.getFileOffset());
								if (fileRepository.getFileOffset() == calculateFileOffset(1, seqNo) + dataBuffer.capacity()) {
									blockNo = 1 + seqNo / sequencePerBlock;
									seqNo = 1 + seqNo % sequencePerBlock;
								}
							}
						}
					} else { // 수신
						// An incoming file is keyed by today's date, so a repository entry from an
						// earlier day is not found here.
						fileDate = PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(0, 8);
						fileRepository = fileUtils.getFileRepository(new FileRepositoryPK('R', adapter.getAdapterId(), fileDate, fileName, fileSequence));
						if (null != fileRepository) {
							// A file already fully received is answered with responseTransferred
							// and dropped; clearing fileRepository lets isRecvDone report
							// completion.
							if (fileRepository.isReceived()) {
								response = responseTransferred;
								fileRepository = null;
							} else {
								// Resume on the receive side happens only when the peer asked with
								// 006 and a partial offset is stored; block and sequence are
								// derived from that offset as on the send side, but without the
								// boundary check.
								if ("006".equals(getProcessCode(record)) && 0L < fileRepository.getFileOffset()) {
									transactionContextBean.setValue("TID", fileRepository.getTransactionId());
									interfaceMeta = (Interface) interfaceManager.get(fileRepository.getInterfaceServiceId());
									if (null != interfaceMeta) {
										transactionContextBean.setValue("IID", fileRepository.getInterfaceServiceId());
										setRecordLength(fileRepository.getInterfaceServiceId(), interfaceMeta);
										dataBuffer = ByteBuffer.allocateDirect(calculateDataSize(readSocket));
										seqNo = calculateSequenceCount(fileRepository.getFileOffset());
										blockNo = 1 + seqNo / sequencePerBlock;
										seqNo = 1 + seqNo % sequencePerBlock;
									}
								}
							}
						}
					}
				} else {
					response = responseOrganization;
				}
				// The 0610 carries the current blockNo and seqNo through create0600, so the peer
				// learns where to resume.
				writeMessage(create0600("0610", (String) response, getProcessCode(record)));
				// Returning true for an already-transferred file still lets the base flow
				// continue; isRecvDone then finds no repository entry.
				return "000".equals(response) || responseTransferred.equals(response);

			// The request is answered through onInformationRequest and no transfer follows.
			case "0700": // 텔레그램 정보참조
				onInformationRequest(record);
				return false;

			default:
				throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", adapter.getAdapterId(), "open", kind);
			}
		}

		// Active sender: activateSend is expected to load fileRepository; a false result means
		// there is nothing to send.
		if (sending) {
			if (!activateSend())
				return false;

			transactionContextBean.setValue("TID", fileRepository.getTransactionId());
			transactionContextBean.setValue("SID", fileRepository.getInterfaceServiceId());
			fileDate = fileRepository.getPk().getFileDate();
			fileName = fileRepository.getPk().getFileName();

			// Process code 006 asks the peer to resume when continueMode is on and part of the
			// file is already marked as sent; otherwise 001 starts from the beginning.
			String processCode = continueMode && 0L != fileRepository.getFileOffset() ? "006" : "001";
			Record readed = sendMessage(create0600("0600", null, processCode), record -> {
				return defaultPredicate.test(record) && "0610".equals(getMessageCode(record)) && processCode.equals(getProcessCode(record));
			});
			String response = (String) getResponse(readed);
			// The peer already holds this file: it is marked D and dropped without sending any
			// data.
			if (responseTransferred.equals(response)) {
				fileRepository.setFileStatus('D');
				fileUtils.updateStatus(fileRepository, false);
				fileRepository = null;
			} else if (!"000".equals(response)) {
				fileRepository.setFileStatus('E');
				fileUtils.updateStatusWithDeliveryCount(fileRepository);
				IGateActivityException iGateActivityException = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), response);
				if (logger.isWarnEnabled())
					logger.warn(iGateActivityException.getMessage(), iGateActivityException);
				ExceptionManager.handleException(iGateActivityException);
				fileUtils.saveFileLog(false, adapterParameter, fileRepository, iGateActivityException);
				fileRepository = null;
				return false;
			} else {
				// On 000 the peer's block and sequence numbers decide where openFileSend starts
				// reading; 0 and 0 mean a fresh transfer that sends the header.
				blockNo = getBlockNo(readed);
				seqNo = getSequenceNo(readed);
			}

			// With manyMode, a skipped or transferred file lets the next pending file be activated
			// in the same session.
			return null != fileRepository || (manyMode && activateSend());
		}

		// 수신 요청(조회)
		interfaceMeta = adapterParameter.getInterface();

		fileDate = adapterParameter.getFileDate();
		fileName = adapterParameter.getFileName();

		// Active receiver: the file name and date come from the adapter parameter, and an existing
		// repository entry decides between start and resume.
		fileRepository = fileUtils.getFileRepository(new FileRepositoryPK('R', adapter.getAdapterId(), fileDate, fileName, fileSequence));
		if (null != fileRepository) {
			if (fileRepository.isReceived()) {
				return false;
			}

			transactionContextBean.setValue("TID", fileRepository.getTransactionId());
		}
		transactionContextBean.setValue("IID", interfaceMeta.getInterfaceId());

		String processCode = continueMode && null != fileRepository && 0L != fileRepository.getFileOffset() ? "006" : "001";
		Record readed = sendMessage(create0600("0600", null, processCode), record -> {
			return defaultPredicate.test(record) && "0610".equals(getMessageCode(record)) && processCode.equals(getProcessCode(record));
		});
		String response = (String) getResponse(readed);
		// On 000 the block and sequence numbers in the reply are stored for openFileRecv;
		// responseNoFiles ends the session quietly, and any other code throws.
		if ("000".equals(response)) {
			blockNo = getBlockNo(readed);
			seqNo = getSequenceNo(readed);
			return true;
		}
		if (responseNoFiles.equals(response)) {
			return false;
		}

		throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), response);
	}

	@Override
	protected boolean isOpenRecv(Record record) throws IGateException {
		return "0320".equals(getMessageCode(record));
	}

	/**
	 * Prepares the local file for an incoming transfer that opens with a 0320: it creates or
	 * reuses the repository entry, sizes dataBuffer, positions the write channel and, for a fresh
	 * transfer, writes the header block.
	 */
	@Override
	protected boolean openFileRecv(Record record) throws IGateException {
		adapterParameter.setRequestStartTimestamp(new Date());
		// The opening 0320 is read again below: the header of a fresh transfer, or the first data
		// of a resumed block.
		setReceivedRecord(record);

		// A 0320 arriving means this side is receiving, even if open() had set it up to extract.
		if (extracting) {
			extracting = false;
		}
		// When open() found no repository entry, a new one is created with today's date and the
		// file name in the 0320, and the interface is resolved by setInterface.
		if (null == fileRepository) {
			fileDate = PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(0, 8);
			fileName = getFileName(record);
			setInterface();
			createReceiveFileRepository(fileDate, fileName, fileSequence, false);
			transactionContextBean.setValue("IID", fileRepository.getInterfaceServiceId());
		}
		fileRepository.setFileStatus('A');
		fileUtils.updateStatus(fileRepository, false);
		setRecordLength(fileRepository.getInterfaceServiceId(), interfaceMeta);
		dataBuffer = ByteBuffer.allocateDirect(calculateDataSize(readSocket));
		// For fixed-length records a resume position is computed from blockNo and seqNo; blockNo 0
		// restarts at offset 0, so the header is written again.
		if (0 < bodyLength) {
			fileRepository.setFileOffset(0 == blockNo ? 0L : calculateFileOffset(blockNo, seqNo));
		}
		try {
			openWriteFileChannel(new File(fileRepository.getFilePath()).toPath(), fileRepository.getFileOffset());
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
		}

		// Fresh transfer: the header block is written and saved, and then acknowledged with a 0330
		// that echoes its data. needMissingCheck stays false, so the first data 0320 opens block 1
		// in isDataPacket.
		if (0 == blockNo) {
			record = readMessage(readed -> {
				return defaultPredicate.test(readed) && "0320".equals(getMessageCode(readed)) && 0 == getBlockNo(readed);
			});
			copyDataToBuffer(record, LineType.Header, dataBuffer);
			try {
				NIOUtils.writeFully(fileChannel, dataBuffer);
				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			fileUtils.updateOffset(fileRepository);

			writeMessage(create0320("0330", 0, 0, 1, (byte[]) getData(record)));

			needMissingCheck = false;
		} else {
			// Resume: a position at the last sequence of a block needs no check, so the next 0320
			// starts a new block; otherwise seqNo is advanced by one and the block stays open
			// until a missing check passes.
			if (sequencePerBlock == seqNo) {
				needMissingCheck = false;
			} else {
				++seqNo;
				needMissingCheck = true;
			}
		}

		fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
		return true;
	}

	/**
	 * The receive loop ends once closeFileRecv, or an already-transferred answer in open(), clears
	 * fileRepository.
	 */
	@Override
	protected boolean isRecvDone() throws IGateException {
		return null == fileRepository;
	}

	/**
	 * Accepts 0310 resends and 0320 data for the current block only. Header and trailer blocks are
	 * never data. This check also changes state, because a 0320 that arrives after a passed
	 * missing check starts the next block.
	 */
	@Override
	protected boolean isDataPacket(Record record) throws IGateException {
		switch (getMessageCode(record)) {
		case "0310":
			return getBlockNo(record) == blockNo;
		case "0320":
			switch (getBlockNo(record)) {
			case 0: case 9999:
				return false;
			}
			// Block rollover: blockNo is incremented, seqNo resets to 1 and buffered packets are
			// discarded. needMissingCheck is set again, so only one rollover happens per block.
			if (!needMissingCheck) {
				++blockNo;
				seqNo = 1;
				needMissingCheck = true;
				sequenceMap.clear();
			}
			return getBlockNo(record) == blockNo;
		}
		return false;
	}

	/**
	 * Writes packets strictly in sequence order: the expected sequence goes to the file and
	 * advances seqNo, a later one is buffered in sequenceMap, and an earlier one (a duplicate) is
	 * ignored.
	 */
	@Override
	protected void onDataPacket(Record record) throws IGateException {
		int curSeqNo = getSequenceNo(record);
		if (curSeqNo == seqNo) {
			copyDataToBuffer(record, LineType.Body, dataBuffer);
			try {
				NIOUtils.writeFully(fileChannel, dataBuffer);
				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			++seqNo;
		} else if (curSeqNo > seqNo) {
			sequenceMap.put(getSequenceNo(record), record);
		}
	}

	@Override
	protected boolean isMissingCheck(Record record) throws IGateException {
		return "0620".equals(getMessageCode(record)) && getBlockNo(record) == blockNo;
	}

	/**
	 * Answers a 0620 with a 0300 that reports, for each sequence from 1 to the sender's last
	 * sequence, whether it has arrived. Sequences already written count as received. Buffered
	 * packets are written in order until the first gap.
	 */
	@Override
	protected void onMissingCheck(Record record) throws IGateException {
		int curSeqNo = getSequenceNo(record);
		// A last sequence above sequencePerBlock is rejected, since the bitmap cannot exceed one
		// block.
		if (0 > curSeqNo || sequencePerBlock < curSeqNo)
			throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", adapter.getAdapterId(), "onMissingCheck", getMessageCode(record));
		int missingCount = 0;
		StringBuffer sb = new StringBuffer(curSeqNo);
		// Positions before seqNo were written earlier and are marked 1; seqNo is read once here,
		// before onDataPacket advances it in the loop below.
		for (int idx = 1; seqNo > idx; ++idx) {
			sb.append('1');
		}
		// Example: seqNo 3, last sequence 6, buffered 4 and 6 gives "11", then 3 missing "0", 4
		// buffered "1" but not written because of the gap, 5 "0", 6 "1". The result is "110101"
		// with a missing count of 2.
		for (int idx = seqNo; curSeqNo >= idx; ++idx) {
			if (sequenceMap.containsKey(new Integer(idx))) {
				if (0 == missingCount)
					onDataPacket(sequenceMap.remove(new Integer(idx)));
				sb.append('1');
			} else {
				sb.append('0');
				++missingCount;
			}
		}
		// A block with no gaps is complete: its offset is saved, and clearing needMissingCheck
		// lets the next 0320 start a new block.
		if (0 == missingCount) {
			fileUtils.updateOffset(fileRepository);
			needMissingCheck = false;
		}
		writeMessage(create0300(blockNo, curSeqNo, missingCount, sb.toString()));
	}

	@Override
	protected boolean isCloseRecv(Record record) throws IGateException {
		return "0320".equals(getMessageCode(record)) && 9999 == getBlockNo(record);
	}

	/**
	 * Writes the trailer block and acknowledges it with a 0330 that echoes its data. The file is
	 * marked D, with its length set to the final offset, only when the last block passed its
	 * missing check; otherwise it is marked E and an EGAT0046 error is reported. Returns false in
	 * either case.
	 */
	@Override
	protected boolean closeFileRecv() throws IGateException {
		Record record = readMessage(readed -> {
			return defaultPredicate.test(readed) && "0320".equals(getMessageCode(readed)) && 9999 == getBlockNo(readed);
		});
		copyDataToBuffer(record, LineType.Trailer, dataBuffer);
		try {
			NIOUtils.writeFully(fileChannel, dataBuffer);
			fileRepository.setFileOffset(fileChannel.position());
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
		}
		writeMessage(create0320("0330", 9999, 999, 1, (byte[]) getData(record)));

		closeFileChannel(null);

		fileUtils.updateOffset(fileRepository);
		Throwable throwable = null;
		// A block still waiting for a missing check when the trailer arrives means some data never
		// reached the file.
		if (needMissingCheck) {
			fileRepository.setFileStatus('E');
			fileUtils.updateStatus(fileRepository, true);
			throwable = new IGateActivityException(getId(), "EGAT0046", "[EGAT0046] Invalid File Size {2} of {1} at {0}", adapter.getAdapterId(), fileRepository.getPk().getFileName(),
					0);
			if (logger.isWarnEnabled())
				logger.warn(throwable.getMessage(), throwable);
			ExceptionManager.handleException(throwable);
		} else {
			fileRepository.setFileLength(fileRepository.getFileOffset());
			fileUtils.updateLength(fileRepository);
			fileRepository.setFileStatus('D');
			fileUtils.updateStatus(fileRepository, true);
			updateReservedSchedule();
		}

		adapterParameter.setRequestEndTimestamp(new Date());
		fileUtils.saveFileLog(true, adapterParameter, fileRepository, throwable);
		fileRepository = null;

		return false;
	}

	/**
	 * Prepares the sending side: it sizes dataBuffer from the service's record lengths, opens the
	 * file at the position given by blockNo and seqNo, and sends the header only on a fresh
	 * transfer.
	 */
	@Override
	protected boolean openFileSend() throws IGateException {
		adapterParameter.setRequestStartTimestamp(new Date());

		service = (Service) serviceManager.get(fileRepository.getInterfaceServiceId());
		setRecordLength(fileRepository.getInterfaceServiceId(), service);
		dataBuffer = ByteBuffer.allocateDirect(calculateDataSize(writeSocket));

		// When this side was asked to extract, the file is marked A; otherwise the date and name
		// for the following messages are taken from the repository key.
		if (extracting) {
			fileRepository.setFileStatus('A');
			fileUtils.updateStatus(fileRepository, true);
		} else {
			fileDate = fileRepository.getPk().getFileDate();
			fileName = fileRepository.getPk().getFileName();
		}

		// Resume example: block 2, sequence 51, capacity 4000, header 96, 100 per block gives 96 +
		// 150 × 4000 = 600096.
		fileRepository.setFileOffset(0 == blockNo ? 0L : calculateFileOffset(blockNo, seqNo));

		byte[] data = null;
		try {
			openReadFileChannel(new File(fileRepository.getFilePath()).toPath(), fileRepository.getFileOffset());

			if (0 == blockNo) { // 아니면 도중에 재전송이다.
				copyFileToBuffer(LineType.Header, dataBuffer);
				data = new byte[dataBuffer.limit()];
				dataBuffer.get(data);
			}
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
		}

		if (null != data) { // 파일 헤더는 있으면 보낸다.
			Record readed = sendMessage(create0320("0320", 0, 0, 1, data), record -> {
				return defaultPredicate.test(record) && "0330".equals(getMessageCode(record)) && 0 == getBlockNo(record);
			});
			if (!"000".equals(getResponse(readed))) {
				throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), getResponse(readed));
			}

			// After the header is acknowledged, data starts at block 1, sequence 1.
			blockNo = 1;
			seqNo = 1;
		}

		fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
		return true;
	}

	/**
	 * Sending is done once the read offset reaches the start of the trailer, which is the file
	 * length minus trailerLength.
	 */
	@Override
	protected boolean isSendDone() throws IGateException {
		return fileRepository.getFileLength() - trailerLength <= fileRepository.getFileOffset();
	}

	/**
	 * Sends the rest of the current block as 0320 packets, from seqNo up to sequencePerBlock, and
	 * stops early when copyFileToBuffer finds no more body data. The base flow then calls
	 * sendMissingCheck.
	 */
	@Override
	protected void sendNormalData() throws IGateException {
		byte[] data = new byte[dataBuffer.capacity()];
		while (sequencePerBlock >= seqNo) {
			int count;
			try {
				count = copyFileToBuffer(LineType.Body, dataBuffer);
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			if (0 >= count)
				break;
			int readed = dataBuffer.limit();
			// The byte array is reallocated only when the size read differs, so a short final
			// sequence gets an array of its own size.
			if (data.length != readed)
				data = new byte[readed];
			dataBuffer.get(data);
			writeMessage(create0320("0320", blockNo, seqNo, count, data));
			++seqNo;
		}
	}

	/**
	 * Asks the peer about the current block up to the last sequence sent (seqNo - 1). With no
	 * gaps, it saves the read position, moves to the next block and returns null; otherwise it
	 * returns the missing sequence numbers for sendMissingData.
	 */
	@Override
	protected Object sendMissingCheck() throws IGateException {
		Record readed = sendMessage(create0620(blockNo, seqNo - 1), record -> {
			return defaultPredicate.test(record) && "0300".equals(getMessageCode(record)) && getBlockNo(record) == blockNo;
		});
		String response = (String) getResponse(readed);
		if (!"000".equals(response)) {
			throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), response);
		}

		int missingCount = getMissingCount(readed);
		if (0 == missingCount) {
			try {
				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			fileUtils.updateOffset(fileRepository);
			++blockNo;
			seqNo = 1;
			return null;
		}

		// Each '0' at index ix in the peer's bitmap is sequence ix + 1; for "110101" with a count
		// of 2 the result is [3, 5]. At most missingCount entries are filled.
		char[] seqs = ((String) getMissingSequences(readed)).toCharArray();
		int[] missingSeqs = new int[missingCount];
		for (int ix = 0, iy = 0; seqs.length > ix; ++ix) {
			if ('0' == seqs[ix] && missingSeqs.length > iy) {
				missingSeqs[iy++] = ix + 1;
			}
		}
		return missingSeqs;
	}

	/**
	 * Re-reads each missing sequence at its computed offset and resends it as a 0310, then
	 * restores the channel position so the normal sending flow continues from where it stopped.
	 */
	@Override
	protected void sendMissingData(Object missingDataInfo) throws IGateException {
		byte[] data = new byte[dataBuffer.capacity()];
		long position;
		try {
			position = fileChannel.position();
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
		}
		for (int seq : (int[]) missingDataInfo) {
			int count;
			try {
				fileChannel.position(calculateFileOffset(blockNo, seq));
				count = copyFileToBuffer(LineType.Body, dataBuffer);
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			int readed = dataBuffer.limit();
			if (data.length != readed)
				data = new byte[readed];
			dataBuffer.get(data);
			writeMessage(create0320("0310", blockNo, seq, count, data));
		}
		try {
			fileChannel.position(position);
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
		}
	}

	/**
	 * Reads and sends the trailer as block 9999, sequence 999, then records the result: D on a 000
	 * reply, otherwise E with a delivery count increment. Block and sequence are then reset for
	 * the next file.
	 */
	@Override
	protected boolean closeFileSend() throws IGateException {
		IGateActivityException exception = null;
		try {
			copyFileToBuffer(LineType.Trailer, dataBuffer);
			fileRepository.setFileOffset(fileChannel.position());
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
		}
		closeFileChannel(null);

		byte[] data = new byte[dataBuffer.limit()];
		dataBuffer.get(data);

		Record readed = sendMessage(create0320("0320", 9999, 999, 1, data), record -> {
			return defaultPredicate.test(record) && "0330".equals(getMessageCode(record)) && 9999 == getBlockNo(record);
		});

		fileUtils.updateOffset(fileRepository);
		// transferTotal counts the files whose trailers were sent, whether or not the peer
		// accepted them; create0600 reports it in the closing messages.
		++transferTotal;

		String response = (String) getResponse(readed);
		if ("000".equals(response)) {
			fileRepository.setFileStatus('D');
			fileUtils.updateStatus(fileRepository, true);
		} else {
			fileRepository.setFileStatus('E');
			fileUtils.updateStatusWithDeliveryCount(fileRepository);
			exception = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), response);
			if (logger.isWarnEnabled())
				logger.warn(exception.getMessage(), exception);
			ExceptionManager.handleException(exception);
		}

		adapterParameter.setRequestEndTimestamp(new Date());
		fileUtils.saveFileLog(true, adapterParameter, fileRepository, exception);
		fileRepository = null;
		seqNo = 0;
		blockNo = 0;

		// Returns false only when the file succeeded, manyMode is on and activateSend loads
		// another file to transfer.
		return null != exception || !manyMode || !activateSend();
	}

	@Override
	protected boolean isClose(Record record) throws IGateException {
		return "0600".equals(getMessageCode(record)) && "003".equals(getProcessCode(record));
	}

	/**
	 * The session close is two ordered exchanges, 0600 with process code 003 and then 004. The
	 * sender requires 000 replies; the receiver reads each request, takes its TransferTotal (0
	 * when absent) and answers 000.
	 */
	@Override
	protected void close() throws IGateException {
		if (sending) {
			Record readed = sendMessage(create0600("0600", null, "003"), record -> {
				return defaultPredicate.test(record) && "0610".equals(getMessageCode(record)) && "003".equals(getProcessCode(record));
			});
			if (!"000".equals(getResponse(readed))) {
				throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), getResponse(readed));
			}

			readed = sendMessage(create0600("0600", null, "004"), record -> {
				return defaultPredicate.test(record) && "0610".equals(getMessageCode(record)) && "004".equals(getProcessCode(record));
			});
			if (!"000".equals(getResponse(readed))) {
				throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), getResponse(readed));
			}
		} else {
			Record readed = readMessage(record -> {
				return defaultPredicate.test(record) && "0600".equals(getMessageCode(record)) && "003".equals(getProcessCode(record));
			});
			Number number = (Number) readed.getFieldValue("BODY\\TransferTotal");
			transferTotal = null != number ? number.intValue() : 0;
			writeMessage(create0600("0610", "000", "003"));

			readed = readMessage(record -> {
				return defaultPredicate.test(record) && "0600".equals(getMessageCode(record)) && "004".equals(getProcessCode(record));
			});
			number = (Number) readed.getFieldValue("BODY\\TransferTotal");
			transferTotal = null != number ? number.intValue() : 0;
			writeMessage(create0600("0610", "000", "004"));
		}
	}

	/**
	 * After the base class builds the bytes, PacketUtils.replaceLength is applied to them with the
	 * configured charset (default ms949), the adapter's endian and the arguments 'D', 6 and 0.
	 * Checked exceptions are wrapped in RuntimeException, and unchecked ones are rethrown
	 * unchanged.
	 */
	@Override
	protected Object composeMessage(Record record) throws IGateException {
		byte[] data = (byte[]) super.composeMessage(record);
		try {
			PacketUtils.replaceLength(adapter.getProperty("file.charset", "ms949"), adapter.getEndian(), 'D', 6, 0, data, 0);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return data;
	}

	/**
	 * For 0310 and 0320 packets, unless loggingFileData is set, the logged request or response is
	 * cut to its first dataOffset bytes so file contents stay out of the log; any failure here is
	 * only logged as a warning.
	 */
	@Override
	protected void makeLoggingData(boolean isRequestData, AdapterParameter param, Record record) {
		try {
			if (null != record && !loggingFileData) {
				switch (getMessageCode(record)) {
				case "0310": case "0320":
					byte[] data = new byte[dataOffset];
					if (isRequestData) {
						System.arraycopy((byte[]) param.getRequestData(), 0, data, 0, data.length);
						param.setRequestData(data);
					} else {
						System.arraycopy((byte[]) param.getResponseData(), 0, data, 0, data.length);
						param.setResponseData(data);
					}
					break;
				}
			}
		} catch (Throwable t) {
			if (logger.isWarnEnabled())
				logger.warn(t.getMessage(), t);
		}
	}

	/**
	 * Maps each protocol field to its path in the record layout, with session fields under HEAD
	 * and transfer fields under BODY. Any other field code maps to null.
	 */
	@Override
	protected String getFieldId(FieldCode fieldCode) {
		switch (fieldCode) {
		case Organization:
			return "HEAD\\OrganizationCode";
		case Message:
			return "HEAD\\MessageCode";
		case FileName:
			return "HEAD\\FileName";
		case Transfer:
			return "HEAD\\TransferCode";
		case Response:
			return "HEAD\\ResponseCode";
		case FileDate:
			return "HEAD\\FileDate";
		case FileSize:
			return "HEAD\\FileSize";
		case Transmit:
			return "BODY\\Transmit";
		case FileTransfer:
			return "BODY\\FileTransfer";
		case BlockNo:
			return "BODY\\BlockNo";
		case SequenceNo:
			return "BODY\\SequenceNo";
		case DataSize:
			return "BODY\\DataSize";
		case Data:
			return "BODY\\Data";
		case MissingCount:
			return "BODY\\MissingCount";
		case MissingSequences:
			return "BODY\\MissingSequences";
		case Process:
			return "BODY\\ProcessCode";
		case UserId:
			return "BODY\\UserId";
		case Password:
			return "BODY\\Password";
		default:
			return null;
		}
	}

	protected boolean doHealthCheck(Object request) throws IGateException {
		// REQPOLL health check: echoed back as RESPOLL on the reading socket
		if (request instanceof byte[] && 23 == ((byte[])request).length && "REQPOLL".equals(new String((byte[])request, 6, 7, StandardCharsets.US_ASCII))) {
			((byte[])request)[8] = 'S';
			// The reply goes out on the reading socket; writeSocket is swapped only for the
			// duration of the write and restored in finally, even if the write throws.
			ISocketSession socket = writeSocket;
			try {
				writeSocket = readSocket;
				writePacket(request);
			} finally {
				writeSocket = socket;
			}
			return true;
		}
		return false;
	}

	/**
	 * The received record is sent back to the peer with response code 000.
	 */
	protected void onInformationRequest(Record record) throws IGateException {
		// response : 하단 로직 참조.
		setResponse(record, "000");
		writeMessage(record);
	}

	/**
	 * With no metadata, data is treated as unstructured (bodyLength 0), with a 96-byte header and
	 * a 60-byte trailer. With metadata, a positive file.body.length is required, or EGAT0044 is
	 * thrown.
	 */
	protected void setRecordLength(String metaId, PropertiedMeta propertiedMeta) throws IGateException {
		if (null == propertiedMeta) {
			bodyLength = 0;
			headerLength = 96;
			trailerLength = 60;
			return;
		} else {
			bodyLength = propertiedMeta.getProperty("file.body.length", 0);
			if (0 >= bodyLength) {
				throw new IGateActivityException(getId(), "EGAT0044", "[EGAT0044] Invalid Record''s Length {1} at {0}", metaId, Integer.toString(bodyLength));
			}
		}
		headerLength = propertiedMeta.getProperty("file.header.length", 96);
		trailerLength = propertiedMeta.getProperty("file.trailer.length", 60);
	}

	/**
	 * Fits as many whole records as the socket's data area allows. Example: getDataMax 4096,
	 * offset 51, body 100 gives (4045 / 100) × 100 = 4000; with body 0 the full 4045 bytes are
	 * used.
	 */
	protected int calculateDataSize(ISocketSession socketSession) throws IGateException {
		return 0 < bodyLength ? ((socketSession.getDataMax() - dataOffset) / bodyLength) * bodyLength : socketSession.getDataMax() - dataOffset;
	}

	/**
	 * Rounds up the bytes past the header to whole sequences: a size of 8096 with header 96 and
	 * capacity 4000 gives (8000 + 3999) / 4000 = 2.
	 */
	protected int calculateSequenceCount(long size) {
		int blockLength = dataBuffer.capacity();
		size -= headerLength;
		return (int) ((size + blockLength - 1L) / blockLength);
	}

	/**
	 * Byte offset at which a given block and sequence starts. Every sequence is counted as a full
	 * buffer's capacity, so this only matches files whose earlier sequences were full.
	 */
	protected long calculateFileOffset(int block, int seq) {
		return headerLength + ((long) (block - 1) * sequencePerBlock + seq - 1) * dataBuffer.capacity();
	}

	/**
	 * Fills the buffer from a received record and flips it for writing: the header and trailer
	 * take exactly their configured lengths, and the body takes DataSize records of bodyLength
	 * bytes.
	 */
	protected void copyDataToBuffer(Record record, LineType lineType, ByteBuffer dataBuffer) throws IGateException {
		dataBuffer.clear();
		switch (lineType) {
		case Header:
			dataBuffer.put((byte[]) getData(record), 0, headerLength);
			break;
		case Body:
			if (0 >= bodyLength) {
				dataBuffer.put((byte[]) getData(record));
			} else {
				byte[] data = (byte[]) getData(record);
				long length = (long) getDataSize(record) * bodyLength;
				// The declared record count must fit both the data actually carried and the
				// buffer's remaining space, and the product is computed as a long so it cannot
				// overflow.
				if (0L > length || data.length < length || dataBuffer.remaining() < length)
					throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", adapter.getAdapterId(), "copyDataToBuffer", getMessageCode(record));
				dataBuffer.put(data, 0, (int) length);
			}
			break;
		case Trailer:
			dataBuffer.put((byte[]) getData(record), 0, trailerLength);
			break;
		}
		dataBuffer.flip();
	}

	/**
	 * Reads the next piece of the file into the buffer and returns the number of records read; 0
	 * means no body data is left before the trailer.
	 */
	protected int copyFileToBuffer(LineType lineType, ByteBuffer dataBuffer) throws IOException {
		switch (lineType) {
		case Header:
			dataBuffer.position(0);
			dataBuffer.limit(headerLength);
			NIOUtils.readFully(fileChannel, dataBuffer);
			dataBuffer.flip();
			return 1;
		case Body:
			// The read window is the current position plus the buffer's current limit, capped at
			// the start of the trailer.
			long offset = fileChannel.position();
			long limit = offset + dataBuffer.limit();
			long size = fileRepository.getFileLength() - trailerLength;
			if (0 >= bodyLength) {
				// Unstructured data reads up to capacity bytes, never past the start of the
				// trailer, and counts as one record when any bytes were read.
				int length = (int) Math.max(0L, Math.min(offset + dataBuffer.capacity(), size) - offset);
				dataBuffer.position(0);
				dataBuffer.limit(length);
				NIOUtils.readFully(fileChannel, dataBuffer);
				dataBuffer.flip();
				return 0 < length ? 1 : 0;
			}
			// Counts whole records that start inside the window. Example: offset 96, limit 4000,
			// data ending at 2596, body 100 gives 25 records and 2500 bytes.
			int count = 0;
			while (offset < limit && offset < size) {
				offset += bodyLength;
				++count;
			}
			dataBuffer.position(0);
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
		default:
			return 0;
		}
	}

	/**
	 * Builds the missing-check reply with a 000 response code, the checked block and last
	 * sequence, the gap count and the bitmap.
	 */
	protected Record create0300(int block, int seq, int count, String missingCheck) throws IGateException {
		Record record = createRecord("0300");
		setHeader(record, "0300", "000");
		setFileTransferCode(record, center ? (sending ? fileTransferCode[1] : fileTransferCode[0]) : (sending ? fileTransferCode[0] : fileTransferCode[1]));
		setBlockNo(record, block);
		setSequenceNo(record, seq);
		setMissingCount(record, count);
		setMissingSequences(record, missingCheck);
		return record;
	}

	/**
	 * Builds a 0320, 0310 or 0330 packet. The header is set without a response code for all block
	 * numbers, and count goes into DataSize.
	 */
	protected Record create0320(String kind, int block, int seq, int count, byte[] data) throws IGateException {
		Record record = createRecord(kind);
		switch (block) {
		case 0: // Head
			setHeader(record, kind, null);
			break;
		case 9999: // Tail
			setHeader(record, kind, null);
			break;
		default: // Body
			setHeader(record, kind, null);
			break;
		}
		// The center flag and the direction select the transfer code; this matches the check in
		// open(), so each side reads the other's packets as the opposite direction.
		setFileTransferCode(record, center ? (sending ? fileTransferCode[1] : fileTransferCode[0]) : (sending ? fileTransferCode[0] : fileTransferCode[1]));
		setBlockNo(record, block);
		setSequenceNo(record, seq);
		setDataSize(record, count);
		setData(record, data);
		return record;
	}

	/**
	 * Builds a 0600 or 0610 control message that carries the current blockNo and seqNo, which is
	 * how a 0610 reports the resume position, as well as transferTotal.
	 */
	protected Record create0600(String kind, String response, String business) throws IGateException {
		Record record = createRecord(kind);
		setHeader(record, kind, response);
		setFileTransferCode(record, center ? (sending ? fileTransferCode[1] : fileTransferCode[0]) : (sending ? fileTransferCode[0] : fileTransferCode[1]));
		setProcessCode(record, business);
		setBlockNo(record, blockNo);
		setSequenceNo(record, seqNo);
		// Transmit holds characters 4 to 13 of the formatted current time.
		setTransmit(record, PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(4, 14));
		record.setFieldValue("BODY\\TransferTotal", transferTotal);
		return record;
	}

	protected Record create0620(int block, int seq) throws IGateException {
		Record record = createRecord("0620");
		setHeader(record, "0620", null);
		setFileTransferCode(record, center ? (sending ? fileTransferCode[1] : fileTransferCode[0]) : (sending ? fileTransferCode[0] : fileTransferCode[1]));
		setBlockNo(record, block);
		setSequenceNo(record, seq);
		return record;
	}

	/**
	 * Every outgoing header takes the configured organization, the current fileName and the
	 * message transfer code chosen by the center flag; a response code is set only when one is
	 * given.
	 */
	protected void setHeader(Record record, String kind, String response) throws IGateException {
		setOrganizationCode(record, adapter.getProperty("file.organization", (String) null));
		setMessageCode(record, kind);
		setFileName(record, fileName);
		setTransferCode(record, center ? messageTransferCode[1] : messageTransferCode[0]);
		if (null != response)
			setResponse(record, response);
	}
}
