/*
 * Moves one file at a time over a message link with a block protocol, as sender or as receiver,
 * and records progress in a file repository so a transfer can be marked received, done or failed.
 * A session opens with a 0600/001 exchange. Each file is announced with 0600/002 and sent as a
 * header in block 0, then body blocks of up to 100 0320 messages, then a trailer in block 9999.
 * After each body block, a 0620 check is answered by a 0300 string of '1' and '0' per sequence,
 * and gaps are resent as 0310. Blocks, sequences, the pending-check flag, the out-of-order map and
 * the direct buffer are shared instance state, so setRecordLength must run before the buffer is
 * sized or filled. A file ends with 0600/003 and the session with 0600/004.
 */
package com.quaredex.igate.activity.adapter.file.ked;

import com.quaredex.igate.activity.adapter.file.AbstractFileProtocol;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.file.IFileConverter;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.util.NIOUtils;
import com.quaredex.igate.util.PacketUtils;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.message.MessageLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KedDbTransferKfb extends AbstractFileProtocol {
	/**
	 * Property key; when true, a body packet's length is its DataSize field times bodyLength
	 * rather than the whole Data field.
	 */
	public static final String FILE_RESPONSE_DATASIZE = "file.response.useDataSize";

	/**
	 * Response code sent by the receiver when the file is already received; a sender that gets it
	 * marks the file done without sending. Overridable in initialize.
	 */
	protected String responseTransferred = "102";
	/**
	 * Response code the receiver sends when no interface matches the announced file.
	 */
	protected String responseInterface = "403";
	protected boolean useDataSize = false;

	/**
	 * Two one-character codes split from a property; setHeader picks index 0 or 1 from center and
	 * sending.
	 */
	protected String[] fileTransferCode;
	protected String[] messageTransferCode;

	/**
	 * Set by setRecordLength; header and trailer default to bodyLength when their properties are
	 * absent.
	 */
	protected int headerLength;
	protected int bodyLength;
	protected int trailerLength;

	/**
	 * Current block; 0 is the header and 9999 the trailer, and body blocks count up from 1.
	 */
	protected int blockNo;
	/**
	 * Next sequence to write or send within the block, from 1 to 100.
	 */
	protected int seqNo;
	/**
	 * True from a block's first data packet until a missing check finds no gaps; isDataPacket uses
	 * it to open the next block.
	 */
	protected boolean needMissingCheck;
	protected ByteBuffer dataBuffer;
	/**
	 * Body packets that arrived ahead of seqNo, keyed by sequence; onMissingCheck drains them in
	 * order.
	 */
	protected Map<Integer, Record> sequenceMap = new TreeMap<Integer, Record>();

	public KedDbTransferKfb(Activity meta) {
		super(meta, true);

		writeRetry = 3;
		// Subtracted from the socket's data maximum when the data buffer is sized.
		dataOffset = 47;
	}

	@Override
	protected void initialize(Object... args) throws IGateException {
		super.initialize(args);

		String opt;

		// Only the first two characters are used; a value shorter than two characters throws
		// StringIndexOutOfBoundsException.
		opt = adapter.getProperty("file.code.fileTransfer", "RS");
		fileTransferCode = new String[] { Character.toString(opt.charAt(0)), Character.toString(opt.charAt(1)) };

		opt = adapter.getProperty("file.code.messageTransfer", "BC");
		messageTransferCode = new String[] { Character.toString(opt.charAt(0)), Character.toString(opt.charAt(1)) };

		responseTransferred = adapter.getProperty("file.response.transferred", responseTransferred);
		responseInterface = adapter.getProperty("file.response.interface", responseInterface);

		useDataSize = adapter.getProperty(FILE_RESPONSE_DATASIZE, useDataSize);
	}

	@Override
	protected boolean open() throws IGateException {
		Record record = null;
		fileName = null;

		// The sender takes file date and name from the repository key so create0600 and setHeader
		// put them in the message; any reply code other than "000" aborts the open.
		if (sending) {
			if (!activateSend())
				return false;

			fileDate = fileRepository.getPk().getFileDate();
			fileName = fileRepository.getPk().getFileName();

			record = sendMessage(create0600("0600", null, "001"), readed -> defaultPredicate.test(readed) && "0610".equals(getMessageCode(readed)) && "001".equals(getProcessCode(readed))); // Notify
			String kind = getResponse(record);
			if (!"000".equals(kind))
				throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), kind);
		} else {
			// The receiver parses the request already read; the finally block logs it even when
			// parsing throws, reusing request data and timestamps as the response because no
			// separate reply was read.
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
			String kind = getMessageCode(record);
			if (!"0600".equals(kind))
				throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", adapter.getAdapterId(), "open", kind);

			// Acknowledges the session open with 0610, "000", process 001.
			writeMessage(create0600("0610", "000", "001"));
		}

		return true;
	}

	@Override
	protected boolean isOpenRecv(Record record) throws IGateException {
		return "0600".equals(getMessageCode(record)) && "002".equals(getProcessCode(record));
	}

	@Override
	protected boolean openFileRecv(Record record) throws IGateException {
		String response = null;
		adapterParameter.setRequestStartTimestamp(new Date());

		fileName = getFileName(record);
		fileDate = getFileDate(record);

		// Lookup is keyed by 'R', adapter, date, name and fileSequence. A missing entry resolves
		// an interface and is rejected only when none matches and unknownInterfaceMode is off. A
		// received entry is refused with responseTransferred. An unfinished entry is resumed with
		// its interface and transaction id.
		fileRepository = fileUtils.getFileRepository(new FileRepositoryPK('R', adapter.getAdapterId(), fileDate, fileName, fileSequence));
		if (null == fileRepository) {
			setInterface();
			if (null == interfaceMeta && !unknownInterfaceMode) {
				response = responseInterface;

				if (logger.isWarnEnabled())
					MessageLog.warn(logger, "EGAT0047", "[EGAT0047] Unrecognized file {1} at {0}", adapter.getAdapterId(), fileName);

				ExceptionManager.handleException(new IGateActivityException(getId(), "EGAT0047", "[EGAT0047] Unrecognized file {1} at {0}", adapter.getAdapterId(), fileName));
			} else {
				createReceiveFileRepository(fileDate, fileName, fileSequence, false);
			}
		} else if (fileRepository.isReceived()) {
			response = responseTransferred;
			// Clearing the repository makes isRecvDone true and sends the refusal below.
			fileRepository = null;
		} else {
			interfaceMeta = null != fileRepository.getInterfaceServiceId() ? (Interface) interfaceManager.get(fileRepository.getInterfaceServiceId()) : null;
			transactionContextBean.setValue("TID", fileRepository.getTransactionId());
		}

		if (null != fileRepository) { // Valid File
			transactionContextBean.setValue("IID", fileRepository.getInterfaceServiceId());

			// With no interface meta bodyLength becomes 0 and data is copied raw; otherwise the
			// announced file size is the default body length.
			setRecordLength(fileRepository.getInterfaceServiceId(), interfaceMeta, (int) getFileSize(record));

			fileRepository.setFileStatus('A');
			fileUtils.updateStatus(fileRepository, false);

			try {
				// The channel opens at offset 0, so a resumed file is written again from its
				// start.
				openWriteFileChannel(new File(fileRepository.getFilePath()).toPath(), 0L);
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			writeMessage(create0600("0610", "000", "002"));

			record = readMessage(readed -> defaultPredicate.test(readed) && "0320".equals(getMessageCode(readed)) && 0 == getBlockNo(readed)); // Header

			// Capacity is the socket maximum minus dataOffset, cut down to a whole number of
			// records. Example: maximum 4096 gives 4049; with bodyLength 100 that is 40 records,
			// 4000 bytes. With bodyLength 0 the full 4049 is used.
			dataBuffer = ByteBuffer.allocateDirect(0 < bodyLength ? (readSocket.getDataMax() - dataOffset) / bodyLength * bodyLength : readSocket.getDataMax() - dataOffset);
			copyDataToBuffer(record, IFileConverter.LineType.Header, dataBuffer);
			try {
				NIOUtils.writeFully(fileChannel, dataBuffer);
				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			fileUtils.updateOffset(fileRepository);

			// Acknowledges the header with 0330 for block 0, echoing its data.
			writeMessage(create0320("0330", 0, 0, 0, (byte[]) getData(record)));

			// Block stays 0 here; the first body packet moves it to 1 in isDataPacket.
			seqNo = 0;
			blockNo = 0;
			needMissingCheck = false;

			fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
		} else
			writeMessage(create0600("0610", response, "002"));

		return true;
	}

	@Override
	protected boolean isRecvDone() throws IGateException {
		// A null repository means no file is in progress, either refused or already closed.
		return null == fileRepository;
	}

	@Override
	protected boolean isDataPacket(Record record) throws IGateException {
		// A resent 0310 counts only for the current block. A 0320 for block 0 or 9999 is header or
		// trailer, not data.
		switch (getMessageCode(record)) {
		case "0310": // Missing Data
			return getBlockNo(record) == blockNo;
		case "0320": // Data or Close
			switch (getBlockNo(record)) {
			case 0: // Header
			case 9999: // Trailer
				return false;
			default:
				// The first data packet after a clean check opens a new block. It advances
				// blockNo, restarts at sequence 1 and drops stored packets.
				if (!needMissingCheck) {
					++blockNo;
					seqNo = 1;
					needMissingCheck = true;
					sequenceMap.clear();
				}

				return getBlockNo(record) == blockNo;
			}
		}

		return false;
	}

	@Override
	protected void onDataPacket(Record record) throws IGateException {
		// In-order packets are written at once and advance seqNo. Later ones wait in sequenceMap.
		// Earlier ones are duplicates and are ignored. The offset is updated only in memory; it is
		// stored when a check finds no gaps.
		int curSeqNo = getSequenceNo(record);
		if (curSeqNo == seqNo) {
			copyDataToBuffer(record, IFileConverter.LineType.Body, dataBuffer);
			try {
				NIOUtils.writeFully(fileChannel, dataBuffer);
				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			seqNo++;
		} else if (curSeqNo > seqNo)
			sequenceMap.put(getSequenceNo(record), record);
	}

	@Override
	protected boolean isMissingCheck(Record record) throws IGateException {
		return "0620".equals(getMessageCode(record)) && getBlockNo(record) == blockNo;
	}

	@Override
	protected void onMissingCheck(Record record) throws IGateException {
		// curSeqNo is the last sequence the sender reports; values outside 0 to 100 are rejected.
		int curSeqNo = getSequenceNo(record);
		if (0 > curSeqNo || 100 < curSeqNo)
			throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", adapter.getAdapterId(), "onMissingCheck", "0620/" + curSeqNo);

		int missingCount = 0;
		// The constructor argument is only the initial capacity. The reply has '1' for sequences
		// already written, then '1' or '0' up to curSeqNo, then spaces up to 100.
		StringBuffer sb = new StringBuffer(curSeqNo);
		for (int idx = 1; seqNo > idx; idx++)
			sb.append('1');

		// Stored packets are written only while no gap has been seen; onDataPacket advances seqNo.
		// Example: seqNo 3 with 3 and 5 stored and curSeqNo 5 writes 3, marks 4 '0' and keeps 5,
		// giving "11101" and spaces. After 4 is resent, the next check writes 5.
		for (int idx = seqNo; curSeqNo >= idx; idx++)
			if (sequenceMap.containsKey(new Integer(idx))) {
				if (0 == missingCount)
					onDataPacket(sequenceMap.remove(new Integer(idx)));

				sb.append('1');
			} else {
				sb.append('0');
				missingCount++;
			}

		for (int idx = curSeqNo + 1; 100 >= idx; idx++)
			sb.append(' ');

		// With no gaps the offset is stored and the block is closed, so the next 0320 opens the
		// following block.
		if (0 == missingCount) {
			fileUtils.updateOffset(fileRepository);
			needMissingCheck = false;
		}

		writeMessage(create0300(blockNo, curSeqNo, sb.toString()));
	}

	@Override
	protected boolean isCloseRecv(Record record) throws IGateException {
		// Only the trailer block closes a file.
		return "0320".equals(getMessageCode(record)) && 9999 == getBlockNo(record);
	}

	@Override
	protected boolean closeFileRecv() throws IGateException {
		if (null != fileRepository) {
			// Writes the trailer, closes the channel and stores the offset. If the last block
			// never passed a clean check the file is marked 'E' and EGAT0046 is raised. Otherwise
			// its length becomes the written offset and it is marked 'D'.
			Record record = readMessage(readed -> defaultPredicate.test(readed) && "0320".equals(getMessageCode(readed)) && 9999 == getBlockNo(readed)); // Trailer

			copyDataToBuffer(record, IFileConverter.LineType.Trailer, dataBuffer);

			try {
				NIOUtils.writeFully(fileChannel, dataBuffer);

				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			closeFileChannel(null);

			fileUtils.updateOffset(fileRepository);

			Throwable throwable = null;
			if (needMissingCheck) {
				fileRepository.setFileStatus('E');
				fileUtils.updateStatus(fileRepository, true);

				throwable = new IGateActivityException(getId(), "EGAT0046", "[EGAT0046] Invalid File Size {2} of {1} at {0}", adapter.getAdapterId(), fileRepository.getPk().getFileName(), 0);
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

			// Acknowledges the trailer with 0330 for block 9999, sequence 999, echoing its data.
			writeMessage(create0320("0330", 9999, 999, 0, (byte[]) getData(record)));

			adapterParameter.setRequestEndTimestamp(new Date());

			fileUtils.saveFileLog(true, adapterParameter, fileRepository, throwable);

			fileRepository = null;
		}

		// Runs even when no file was open. 003 is acknowledged and returns false; 004 is kept with
		// setReceivedRecord and returns true; anything else fails.
		Record record = readMessage(readed -> defaultPredicate.test(readed) && "0600".equals(getMessageCode(readed)));

		switch (getProcessCode(record)) {
		case "003":
			writeMessage(create0600("0610", "000", "003"));
			return false;
		case "004":
			setReceivedRecord(record);
			return true;
		default:
			throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", adapter.getAdapterId(), "closeFileRecv", "0600/" + getProcessCode(record));
		}
	}

	@Override
	protected boolean openFileSend() throws IGateException {
		adapterParameter.setRequestStartTimestamp(new Date());

		// Without a file.body.length property the default here is 0, and setRecordLength then
		// throws EGAT0044.
		service = (Service) serviceManager.get(fileRepository.getInterfaceServiceId());
		setRecordLength(fileRepository.getInterfaceServiceId(), service, 0);

		fileDate = fileRepository.getPk().getFileDate();
		fileName = fileRepository.getPk().getFileName();
		Record record = sendMessage(create0600("0600", null, "002"), readed -> defaultPredicate.test(readed) && "0610".equals(getMessageCode(readed)) && "002".equals(getProcessCode(readed))); // Notify

		String response = getResponse(record);
		// The receiver already has the file, so it is marked 'D' and skipped. The manyMode flag is
		// returned as the result.
		if (responseTransferred.equals(response)) {
			fileRepository.setFileStatus('D');
			fileUtils.updateStatus(fileRepository, false);
			fileRepository = null;

			return manyMode;
		}

		// Any other non-"000" reply marks the file 'E', counts a delivery attempt, logs and
		// returns false without sending.
		if (!"000".equals(response)) {
			fileRepository.setFileStatus('E');
			fileUtils.updateStatusWithDeliveryCount(fileRepository);

			IGateActivityException iGateActivityException = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), response);
			if (logger.isWarnEnabled())
				logger.warn(iGateActivityException.getMessage(), iGateActivityException);

			ExceptionManager.handleException(iGateActivityException);

			fileUtils.saveFileLog(false, adapterParameter, fileRepository, iGateActivityException);

			fileRepository = null;

			return false;
		}

		// Capacity is a whole number of records, as on the receiving side; it fixes the stride
		// sendMissingData uses to find a sequence.
		dataBuffer = ByteBuffer.allocateDirect((writeSocket.getDataMax() - dataOffset) / bodyLength * bodyLength);
		try {
			openReadFileChannel(new File(fileRepository.getFilePath()).toPath(), 0L);

			copyFileToBuffer(IFileConverter.LineType.Header, dataBuffer);
			fileRepository.setFileOffset(fileChannel.position());
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
		}

		byte[] data = new byte[dataBuffer.limit()];
		dataBuffer.get(data);

		// Header goes as block 0, sequence 0, count 1, and waits for the matching 0330; body
		// blocks then start at 1.
		sendMessage(create0320("0320", 0, 0, 1, data), readed -> defaultPredicate.test(readed) && "0330".equals(getMessageCode(readed)) && 0 == getBlockNo(readed));
		blockNo = 1;

		fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);

		return true;
	}

	@Override
	protected boolean isSendDone() throws IGateException {
		// Done when the file is refused or has been read up to the trailer. Example: length 1000
		// with trailer 100 is done at offset 900.
		return null == fileRepository || fileRepository.getFileLength() - trailerLength <= fileRepository.getFileOffset();
	}

	@Override
	protected void sendNormalData() throws IGateException {
		int count;
		int readed;
		byte[] data = new byte[dataBuffer.capacity()];

		// Sends up to 100 sequences per block. A count of 0 means the body is used up and stops
		// early, leaving seqNo one past the last sequence sent; after a full block it is 101.
		for (seqNo = 1; 100 >= seqNo; ++seqNo) {
			try {
				count = copyFileToBuffer(IFileConverter.LineType.Body, dataBuffer);
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			if (0 >= count)
				break;

			readed = dataBuffer.limit();
			// The array is reused while chunks are full and reallocated for a shorter last chunk.
			if (data.length != readed)
				data = new byte[readed];
			dataBuffer.get(data);

			writeMessage(create0320("0320", blockNo, seqNo, count, data));
		}
	}

	@Override
	protected Object sendMissingCheck() throws IGateException {
		// seqNo minus one is the last sequence sent; the 0300 reply must be for the same block and
		// carry "000".
		Record record = sendMessage(create0620(blockNo, seqNo - 1), readed -> defaultPredicate.test(readed) && "0300".equals(getMessageCode(readed)) && getBlockNo(readed) == blockNo);
		String response = getResponse(record);
		if (!"000".equals(response))
			throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", adapter.getAdapterId(), response);

		char[] seqs = ((String) getMissingSequences(record)).toCharArray();
		List<Integer> missingSeqList = new LinkedList<Integer>();
		// Any character other than '1' among the sent sequences marks that sequence missing.
		for (int ix = 1; seqNo > ix; ix++)
			if ('1' != seqs[ix - 1])
				missingSeqList.add(ix);

		// No gaps: the read position is stored and the next block starts at sequence 1. Otherwise
		// the missing sequences go back to the caller for sendMissingData, and the result is null
		// only when all arrived.
		if (missingSeqList.isEmpty()) {
			try {
				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}

			fileUtils.updateOffset(fileRepository);

			++blockNo;
			seqNo = 1;
		} else {
			int[] missingSeqs = new int[missingSeqList.size()];

			int iy = 0;
			for (Integer seq : missingSeqList)
				missingSeqs[iy++] = seq;

			return missingSeqs;
		}

		return null;
	}

	@Override
	protected void sendMissingData(Object missingDataInfo) throws IGateException {
		int count;
		int readed;
		byte[] data = new byte[dataBuffer.capacity()];
		long position;
		try {
			// The current position is saved so normal sending resumes after the resends.
			position = fileChannel.position();
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
		}

		for (int seq : (int[]) missingDataInfo) {
			try {
				// Each sequence is one full buffer after the header, 100 per block; the long cast
				// keeps the product from overflowing int. Example: header 100, capacity 4000,
				// block 2 sequence 3 gives 100 + 102 × 4000 = 408100.
				fileChannel.position(headerLength + ((long) (blockNo - 1) * 100 + seq - 1) * dataBuffer.capacity());

				count = copyFileToBuffer(IFileConverter.LineType.Body, dataBuffer);
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}

			readed = dataBuffer.limit();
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

	@Override
	protected boolean closeFileSend() throws IGateException {
		IGateActivityException exception = null;

		if (null != fileRepository) {
			try {
				// The trailer is read from the current position, which isSendDone has brought to
				// the file length minus trailerLength.
				copyFileToBuffer(IFileConverter.LineType.Trailer, dataBuffer);
				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", fileRepository.getFilePath(), ioe.toString());
			}
			closeFileChannel(null);

			byte[] data = new byte[dataBuffer.limit()];
			dataBuffer.get(data);

			// Trailer goes as block 9999, sequence 999, count 1. A "000" reply marks the file 'D';
			// any other marks it 'E' with a delivery count and logs EGAT0041.
			Record record = sendMessage(create0320("0320", 9999, 999, 1, data), readed -> defaultPredicate.test(readed) && "0330".equals(getMessageCode(readed)) && 9999 == getBlockNo(readed));

			String response = getResponse(record);

			fileUtils.updateOffset(fileRepository);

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
		}

		// Ends the file with 0600/003. True ends sending when the file failed, manyMode is off or
		// no further file activates.
		sendMessage(create0600("0600", null, "003"), readed -> defaultPredicate.test(readed) && "0610".equals(getMessageCode(readed)) && "003".equals(getProcessCode(readed))); // Close
		return null != exception || !manyMode || !activateSend();
	}

	@Override
	protected boolean isClose(Record record) throws IGateException {
		return "0600".equals(getMessageCode(record)) && "004".equals(getProcessCode(record));
	}

	@Override
	protected void close() throws IGateException {
		// Cleared so the session-ending 0600/004 carries no file date or name.
		fileDate = null;
		fileName = null;

		// The sender sends 004 and waits for its 0610. The receiver waits for 004 and replies with
		// "000".
		if (sending) {
			sendMessage(create0600("0600", null, "004"), readed -> defaultPredicate.test(readed) && "0610".equals(getMessageCode(readed)) && "004".equals(getProcessCode(readed))); // Terminal
		} else {
			readMessage(readed -> defaultPredicate.test(readed) && "0600".equals(getMessageCode(readed)) && "004".equals(getProcessCode(readed))); // Terminal
			writeMessage(create0600("0610", "000", "004"));
		}
	}

	@Override
	protected Object composeMessage(Record record) throws IGateException {
		// The whole encoded message comes from super; only its length field is rewritten. Checked
		// exceptions are wrapped in RuntimeException, and runtime exceptions and errors pass
		// through unchanged.
		byte[] data = (byte[]) super.composeMessage(record);
		try {
			PacketUtils.replaceLength(adapter.getProperty("file.charset", "ms949"), adapter.getEndian(), 'D', 4, -4, data, 0);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return data;
	}

	@Override
	protected String getFieldId(FieldCode fieldCode) {
		// Header fields are read and written under HEAD; the block-protocol fields sit at the top
		// level of the record. Unmapped codes give null.
		switch (fieldCode) {
		case Message:
			return "HEAD\\MessageCode";
		case Response:
			return "HEAD\\ResponseCode";
		case Organization:
			return "HEAD\\OrganizationCode";
		case FileName:
			return "HEAD\\FileName";
		case Transmit:
			return "HEAD\\Transmit";
		case Transfer:
			return "HEAD\\TransferCode";
		case FileTransfer:
			return "HEAD\\FileTransfer";
		case FileDate:
			return "FileDate";

		case Process:
			return "ProcessCode";
		case FileSize:
			return "FileSize";
		case BlockNo:
			return "BlockNo";
		case SequenceNo:
			return "SequenceNo";
		case DataSize:
			return "DataSize";
		case Data:
			return "Data";
		case MissingSequences:
			return "MissingSequences";
		default:
			return null;
		}
	}

	protected void setRecordLength(String metaId, PropertiedMeta propertiedMeta, int length) throws IGateException {
		// A null meta sets bodyLength to 0 and leaves header and trailer lengths as they were. A
		// non-positive body length from the property or default throws EGAT0044.
		if (null == propertiedMeta)
			bodyLength = 0;
		else {
			bodyLength = propertiedMeta.getProperty("file.body.length", length);
			if (0 >= bodyLength)
				throw new IGateActivityException(getId(), "EGAT0044", "[EGAT0044] Invalid Record''s Length {1} at {0}", metaId, Integer.toString(bodyLength));

			headerLength = propertiedMeta.getProperty("file.header.length", bodyLength);
			trailerLength = propertiedMeta.getProperty("file.trailer.length", bodyLength);
		}
	}

	protected void copyDataToBuffer(Record record, IFileConverter.LineType lineType, ByteBuffer dataBuffer) throws IGateException {
		// Clears, fills and flips, so the buffer is ready to write to the channel. With bodyLength
		// 0 the whole Data field is copied.
		dataBuffer.clear();
		if (0 >= bodyLength)
			dataBuffer.put((byte[]) getData(record));
		else
			switch (lineType) {
			case Header:
				// Only the configured length is kept; shorter data throws
				// IndexOutOfBoundsException, and data larger than capacity throws
				// BufferOverflowException.
				dataBuffer.put((byte[]) getData(record), 0, headerLength);
				break;
			case Body:
				if (useDataSize)
					dataBuffer.put((byte[]) getData(record), 0, getDataSize(record) * bodyLength);
				else
					dataBuffer.put((byte[]) getData(record));

				break;
			case Trailer:
				dataBuffer.put((byte[]) getData(record), 0, trailerLength);
				break;
			}

		dataBuffer.flip();
	}

	protected int copyFileToBuffer(IFileConverter.LineType lineType, ByteBuffer dataBuffer) throws IOException {
		switch (lineType) {
		case Header:
			dataBuffer.position(0);
			dataBuffer.limit(headerLength);

			NIOUtils.readFully(fileChannel, dataBuffer);
			dataBuffer.flip();

			return 1;
		case Body:
			// Counts records from the current position while they start inside the buffer and
			// before the trailer. Example: position 100, capacity 4000, bodyLength 100, length
			// 1200, trailer 100 counts 10 records, 1000 bytes. At the trailer the count is 0.
			long offset = fileChannel.position();
			long limit = offset + dataBuffer.capacity();
			long size = fileRepository.getFileLength() - trailerLength;

			int count = 0;
			while (offset < limit && offset < size) {
				offset += bodyLength;
				count++;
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
		}

		return 0;
	}

	/**
	 * The reply code is set only when given. File date is the current fileDate, and business is
	 * the process code.
	 */
	protected Record create0600(String kind, String response, String business) throws IGateException {
		Record record = createRecord(kind);
		setHeader(record, kind, response);
		setFileDate(record, fileDate);
		setProcessCode(record, business);

		return record;
	}

	/**
	 * Used for data, resent data (0310) and acknowledgements (0330); count goes into DataSize.
	 */
	protected Record create0320(String kind, int block, int seq, int count, byte[] data) throws IGateException {
		Record record = createRecord(kind);
		setHeader(record, kind, null);
		setBlockNo(record, block);
		setSequenceNo(record, seq);
		setDataSize(record, count);
		setData(record, data);

		return record;
	}

	/**
	 * seq is the last sequence sent in the block.
	 */
	protected Record create0620(int block, int seq) throws IGateException {
		Record record = createRecord("0620");
		setHeader(record, "0620", null);
		setBlockNo(record, block);
		setSequenceNo(record, seq);

		return record;
	}

	/**
	 * missingCheck is the per-sequence string built in onMissingCheck.
	 */
	protected Record create0300(int block, int seq, String missingCheck) throws IGateException {
		Record record = createRecord("0300");
		setHeader(record, "0300", null);

		setBlockNo(record, block);
		setSequenceNo(record, seq);
		setMissingSequences(record, missingCheck);

		return record;
	}

	protected void setHeader(Record record, String kind, String response) throws IGateException {
		setMessageCode(record, kind);
		if (null != response)
			setResponse(record, response);
		setOrganizationCode(record, adapter.getProperty("file.organization", (String) null));
		setFileName(record, fileName);

		// Transmit takes characters 4 to 13 of the standard date format for the current time.
		setTransmit(record, PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(4, 14));
		setTransferCode(record, center ? messageTransferCode[1] : messageTransferCode[0]);
		// The center side uses index 1 when sending and 0 when receiving; the other side does the
		// reverse.
		setFileTransferCode(record, center ? sending ? fileTransferCode[1] : fileTransferCode[0] : sending ? fileTransferCode[0] : fileTransferCode[1]);
	}
}
