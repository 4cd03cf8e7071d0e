/*
 * Overrides the hooks of AbstractFileProtocol to run a block-based file transfer over TCP, in both
 * the sending and the receiving direction. A session opens with an 0800100/0810100 exchange, and a
 * receiver then requests files with 0700100. Each file then moves as 0710100 messages: a header of
 * dataOffset bytes followed by a whole number of fixed-length records. After a block of up to 100
 * sequences the sender sends 0400100, and the receiver answers 0420100 with a string of '1'/'0'
 * flags for received and missing sequences. Missing sequences are resent as 0410100 until none
 * remain. blockNo, seqNo, dataBuffer, needMissingCheck and sequenceMap carry this per-file state
 * across the hooks, and the repository offset is persisted only when a block is fully confirmed.
 */
package com.quaredex.igate.activity.adapter.file.ksnet;

import com.quaredex.igate.activity.adapter.file.AbstractFileProtocol;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.util.NIOUtils;
import com.quaredex.igate.util.PacketUtils;
import com.quaredex.igate.util.PatternUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class KsnetTcp extends AbstractFileProtocol {

	public static final String	EXTRACT_NAME	= "file.extract.name";
	public static final String	EXTRACT_FLAG	= "file.extract.flag";

	/**
	 * Response code from 0720100 that means there are no files to receive; open() then returns
	 * false without reporting an error. It can be overridden by file.response.notExist.
	 */
	protected String			responseNoFiles	= "84";

	protected String			peer;
	/**
	 * Sent as RecvRange in a receiving 0700100 request. It comes from file.extract.flag, or per
	 * call from the adapter parameter of the same name.
	 */
	protected String			extractMode		= "E";

	/**
	 * Current block number, shared by the data, missing-check and resend hooks; a block is matched
	 * only when the incoming BlockNo equals it.
	 */
	protected int				blockNo;
	/**
	 * Next sequence number expected in order when receiving, or the sequence being sent when
	 * sending; sequences start at 1 in each block.
	 */
	protected int				seqNo;
	protected int				recordLength;

	/**
	 * Direct buffer sized by calculateDataSize to a whole number of records. It is reused for
	 * every data packet of the current file.
	 */
	private ByteBuffer			dataBuffer;
	/**
	 * True from the first 0710100 of a block until a missing check finds no gaps. While true,
	 * further 0710100 messages do not open a new block, and closeFileRecv marks the file as
	 * failed.
	 */
	private boolean				needMissingCheck;
	/**
	 * Out-of-order packets of the current block, keyed by sequence number. The TreeMap keeps them
	 * sorted, and they are written once the gap before them is filled.
	 */
	private Map<Integer, Record>sequenceMap		= new TreeMap<>();

	public KsnetTcp(Activity meta) {
		super(meta, true);

		// Header length preceding the data bytes; it is subtracted from the socket maximum in
		// calculateDataSize and used as the logged length in makeLoggingData.
		dataOffset	= 100;
		fileName	= "ZZZ_9999999999";	// mask file name
	}

	@Override
	protected void initialize(Object...args) throws IGateException {
		super.initialize(args);

		continueMode	= false;

		// Properties override the defaults set above, and each keeps its default when the property
		// is absent.
		responseNoFiles	= adapter.getProperty("file.response.notExist", responseNoFiles);
		fileName		= adapter.getProperty(EXTRACT_NAME, fileName);
		extractMode		= adapter.getProperty(EXTRACT_FLAG, extractMode);
	}

	@Override
	protected boolean open() throws IGateException {
		if (sending) {
			if (!activateSend())
				return false;
		}

		// Both directions begin with 0800100 and wait for a message whose code is 0810100; any
		// response code other than "00" aborts the session.
		Record recv = sendMessage(createMessage("0800100", 0, 0, null, 0, null), r -> defaultPredicate.test(r) && "0810100".equals(getMessageCode(r)));
		String tx = getResponse(recv);
		if (!"00".equals(tx)) {
			throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] { adapter.getAdapterId(), tx });
		}

		// receiving side: request the files, stop if there is none
		if (!sending) {
			fileDate	= adapterParameter.getFileDate();
			if (null == fileDate) {
				// With no file date in the parameters, today's date is used, taken as the first
				// eight characters of the standard-format timestamp. createMessage later cuts this
				// to YYMMDD.
				fileDate		= PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(0, 8);
			}
			if (null != adapterParameter.getFileName()) {
				fileName	= adapterParameter.getFileName();
			}

			extractMode		= (String)adapterParameter.getOrDefault(EXTRACT_FLAG, extractMode);

			recv = sendMessage(createMessage("0700100", 0, 0, null, 0, null), r -> defaultPredicate.test(r) && "0720100".equals(getMessageCode(r)));
			tx = getResponse(recv);
			// Having no files is a normal outcome and returns false quietly. Any other non-"00"
			// code is logged and handed to ExceptionManager, and still returns false instead of
			// throwing.
			if (responseNoFiles.equals(tx)) {
				return false;
			} else if (!"00".equals(tx)) {
				IGateException exception = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] { adapter.getAdapterId(), tx });
				if (logger.isWarnEnabled()) logger.warn(exception.getMessage(), exception);
				
				ExceptionManager.handleException(exception);
				return false;	// next process
			}
		}

		return true;
	}

	@Override
	protected boolean isOpenRecv(Record recv) throws IGateException {
		return "0710100".equals(getMessageCode(recv));
	}

	@Override
	protected boolean openFileRecv(Record recv) throws IGateException {
		adapterParameter.setRequestStartTimestamp(new Date());

		// The local name joins the FileName and OrganizationCode fields with '_'. createMessage
		// splits it at the first '_' back into the file name and the Peer value.
		fileName		= getFileName(recv) + '_' + getOrganizationCode(recv);
		fileRepository	= fileUtils.getFileRepository(new FileRepositoryPK('R', adapter.getAdapterId(), fileDate, fileName, fileSequence));
		if (null == fileRepository) {
			setInterface();
			if (null == interfaceMeta && !unknownInterfaceMode) {
				throw new IGateActivityException(getId(), "EGAT0047", "[EGAT0047] Unrecognized file {1} at {0}", new Object[] { adapter.getAdapterId(), fileName });
			}

			createReceiveFileRepository(fileDate, fileName, fileSequence, false);
		} else {
			if (fileRepository.isReceived()) {
				throw new IGateActivityException(getId(), "EGAT0048", "[EGAT0048] Received file {1} at {0}", new Object[] { adapter.getAdapterId(), fileName });
			}

			// A known file that was not yet fully received is rewritten from offset 0, reusing its
			// stored interface and transaction id.
			fileRepository.setFileOffset(0);	// retry to write from start
			interfaceMeta	= null != fileRepository.getInterfaceServiceId() ? (Interface)interfaceManager.get(fileRepository.getInterfaceServiceId()) : null;
			transactionContextBean.setValue("TID", fileRepository.getTransactionId());
		}
		transactionContextBean.setValue("IID", fileRepository.getInterfaceServiceId());

		fileRepository.setFileStatus('A');
		fileUtils.updateStatus(fileRepository, false);

		// Sizing needs the record length from the FileSize field of this first data message, so
		// calculateDataSize(recv) throws if that length is zero or exceeds the socket space.
		dataBuffer		= ByteBuffer.allocateDirect(calculateDataSize(recv));
		seqNo			= 0;
		blockNo			= 0;
		needMissingCheck= false;

		try {
			openWriteFileChannel(new File(fileRepository.getFilePath()).toPath(), fileRepository.getFileOffset());
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { fileRepository.getFilePath(), ioe.toString() });
		}

		fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);

		// The opening message also carries data; it is handed back so it is processed as the first
		// data packet.
		setReceivedRecord(recv);	// post process

		return true;
	}

	@Override
	protected boolean isRecvDone() throws IGateException {
		return false;	// we can not know size
	}

	@Override
	protected boolean isDataPacket(Record recv) throws IGateException {
		switch (getMessageCode(recv)) {
		case "0710100":
			// A new block starts only when the previous one has passed its missing check.
			// Otherwise the 0710100 belongs to the block still open and leaves blockNo, seqNo and
			// sequenceMap untouched.
			if (!needMissingCheck) {
				blockNo++;
				seqNo			= 1;
				needMissingCheck= true;
				sequenceMap.clear();
			}
			break;
		// 0410100 carries a resent sequence, so it is accepted without changing block state.
		case "0410100":
			break;
		default:
			return false;
		}

		return getBlockNo(recv) == blockNo;
	}

	@Override
	protected void onDataPacket(Record recv) throws IGateException {
		// Only the expected sequence is written; any other is parked in sequenceMap for
		// onMissingCheck.
		if (getSequenceNo(recv) == seqNo) {
			byte data[] = (byte[])getData(recv);
			// Bytes to write are the record count times the record length, for example 13 records
			// of 300 bytes gives 3900. The product is computed in long so a large count cannot
			// overflow before the checks below.
			long length = (long)getDataSize(recv) * (long)getFileSize(recv);
			if (null == data || 0 > length || data.length < length || dataBuffer.capacity() < length) {
				throw new IGateActivityException(getId(), "EGAT0046", "[EGAT0046] Invalid File Size {2} of {1} at {0}",
						new Object[] { adapter.getAdapterId(), fileRepository.getPk().getFileName(), Long.valueOf(length) });
			}

			dataBuffer.clear();
			dataBuffer.put(data, 0, (int)length);
			dataBuffer.flip();

			try {
				NIOUtils.writeFully(fileChannel, dataBuffer);
				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { fileRepository.getFilePath(), ioe.toString() });
			}

			// Advancing seqNo after each write keeps the file strictly in sequence order.
			seqNo++;
		} else {
			sequenceMap.put(getSequenceNo(recv), recv);
		}
	}

	@Override
	protected boolean isMissingCheck(Record recv) throws IGateException {
		return "0400100".equals(getMessageCode(recv)) && getBlockNo(recv) == blockNo;
	}

	@Override
	protected void onMissingCheck(Record recv) throws IGateException {
		int curSeqNo = getSequenceNo(recv);

		// Builds one flag per sequence up to the sender's last sequence curSeqNo: '1' for each
		// sequence already written below seqNo, then '1' or '0' for the rest. Parked packets are
		// written only while no gap has yet been found.
		int missingCount = 0;
		StringBuffer sb = new StringBuffer(curSeqNo);
		// Example: with seqNo 4, packets 5 and 6 parked and curSeqNo 6, this gives "111", and the
		// next loop adds "011". The flags end as "111011" with a missing count of 1, and 5 and 6
		// stay parked.
		for (int i = 1; seqNo > i; i++) {
			sb.append('1');
		}

		for (int i = seqNo; curSeqNo >= i; i++) {
			if (sequenceMap.containsKey(new Integer(i))) {
				if (0 == missingCount) {	// write to file
					// onDataPacket sees the expected sequence here, because seqNo advances with
					// each write in this loop.
					onDataPacket(sequenceMap.remove(new Integer(i)));
				}
				sb.append('1');
			} else {
				sb.append('0');
				missingCount++;
			}
		}

		// Only a gap-free block persists the offset and clears needMissingCheck, so the next
		// 0710100 can open block blockNo + 1.
		if (0 == missingCount) {
			fileUtils.updateOffset(fileRepository);

			needMissingCheck = false;
		}

		writeMessage(createMessage("0420100", blockNo, curSeqNo, "00", missingCount, sb.toString()));
	}

	@Override
	protected boolean isCloseRecv(Record recv) throws IGateException {
		switch (getMessageCode(recv)) {
		case "0800800":	// end of receive
		case "0800900":	// end of connection
			return true;
		}

		return false;
	}

	@Override
	protected boolean closeFileRecv() throws IGateException {
		closeFileChannel(null);

		// The in-memory offset is persisted before the status is set. A failed file keeps it,
		// while a complete file also takes it as its length.
		fileUtils.updateOffset(fileRepository);
		Throwable error = null;
		if (needMissingCheck) {
			fileRepository.setFileStatus('E');
			fileUtils.updateStatus(fileRepository, true);

			error = new IGateActivityException(getId(), "EGAT0046", "[EGAT0046] Invalid File Size {2} of {1} at {0}",
					new Object[] { adapter.getAdapterId(), fileRepository.getPk().getFileName(), Integer.valueOf(0) });

			if (logger.isWarnEnabled()) logger.warn(error.getMessage(), error);
			ExceptionManager.handleException(error);
		} else {
			fileRepository.setFileLength(fileRepository.getFileOffset());
			fileUtils.updateLength(fileRepository);

			fileRepository.setFileStatus('D');
			fileUtils.updateStatus(fileRepository, true);
		}

		adapterParameter.setRequestEndTimestamp(new Date());
		fileUtils.saveFileLog(true, adapterParameter, fileRepository, error);
		fileRepository = null;

		// After a file the peer either ends receiving with 0800800, which is acknowledged and
		// returns false, or sends the next message, which is stored via setReceivedRecord and
		// returns true.
		Record tail = readMessage(defaultPredicate);
		if ("0800800".equals(getMessageCode(tail))) {
			writeMessage(createMessage("0810800", 0, 0, "00", 0, null));
			return false;
		}

		setReceivedRecord(tail);
		return true;
	}

	@Override
	protected boolean openFileSend() throws IGateException {
		adapterParameter.setRequestStartTimestamp(new Date());

		// Sending uses the file's stored date and name, so createMessage derives the file name and
		// Peer from the same '_'-joined name used on receipt.
		service		= (Service)serviceManager.get(fileRepository.getInterfaceServiceId());
		fileDate	= fileRepository.getPk().getFileDate();
		fileName	= fileRepository.getPk().getFileName();

		Record recv = sendMessage(createMessage("0700100", 0, 0, null, 0, null), r -> defaultPredicate.test(r) && "0720100".equals(getMessageCode(r)));
		String response = getResponse(recv);
		if (!"00".equals(response)) {
			fileRepository.setFileStatus('E');
			fileUtils.updateStatusWithDeliveryCount(fileRepository);

			IGateException exception = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] { adapter.getAdapterId(), response });
			if (logger.isWarnEnabled()) logger.warn(exception.getMessage(), exception);
			ExceptionManager.handleException(exception);

			fileUtils.saveFileLog(false, adapterParameter, fileRepository, exception);
			fileRepository = null;

			return false;
		}

		// Sending always starts from byte 0 and block 1, whatever offset the repository holds.
		fileRepository.setFileOffset(0);
		dataBuffer	= ByteBuffer.allocateDirect(calculateDataSize());
		blockNo		= 1;

		try {
			openReadFileChannel(new File(fileRepository.getFilePath()).toPath(), fileRepository.getFileOffset());
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",new Object[] { fileRepository.getFilePath(), ioe.toString() });
		}

		fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
		return true;
	}

	@Override
	protected boolean isSendDone() throws IGateException {
		// The offset only advances in sendMissingCheck after a block is confirmed, so a file
		// counts as sent only once its last block has no gaps.
		return  fileRepository.getFileLength() <= fileRepository.getFileOffset();
	}

	@Override
	protected void sendNormalData() throws IGateException {
		byte data[] = new byte[dataBuffer.capacity()];
		// Sends up to 100 sequences per block, each as one buffer-sized slice of the file, without
		// waiting for replies. If the file ends early the loop stops with seqNo one past the last
		// sequence sent, which sendMissingCheck relies on.
		for (seqNo = 1; 100 >= seqNo; seqNo++) {
			try {
				copyFileToBuffer(dataBuffer);
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",new Object[] { fileRepository.getFilePath(), ioe.toString() });
			}

			int readed = dataBuffer.limit();
			// A limit of 0 means copyFileToBuffer found no bytes left in the file.
			if (0 >= readed) {
				break;
			}

			// The last slice may be shorter, so the array is resized to send exactly the bytes
			// read.
			if (data.length != readed) {
				data = new byte[readed];
			}
			dataBuffer.get(data);

			writeMessage(createMessage("0710100", blockNo, seqNo, null, 0, data));	// without receive
		}
	}

	@Override
	protected Object sendMissingCheck() throws IGateException {
		// seqNo - 1 is the last sequence sent in this block; the reply must be 0420100 for the
		// same block.
		Record response = sendMessage(createMessage("0400100", blockNo, seqNo - 1, null, 0, null), r -> defaultPredicate.test(r) && "0420100".equals(getMessageCode(r)) && getBlockNo(r) == blockNo );
		String tx = getResponse(response);
		if (!"00".equals(tx)) {
			throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] { adapter.getAdapterId(), tx });
		}

		int missingCount = getMissingCount(response);
		// With no gaps the current channel position becomes the persisted offset, and the next
		// block starts at sequence 1.
		if (0 == missingCount) {
			try {
				fileRepository.setFileOffset(fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",new Object[] { fileRepository.getFilePath(), ioe.toString() });
			}

			fileUtils.updateOffset(fileRepository);

			blockNo++;
			seqNo = 1;

			return null;
		}

		char seqs[] = ((String)getMissingSequences(response)).toCharArray();
		int missingSeqs[] = new int[missingCount];

		// Each '0' at index i marks sequence i + 1 as missing. For example, "111011" with a count
		// of 1 yields {4}, and the loop stops once missingCount entries are filled.
		for (int i = 0, j = 0; seqs.length > i && missingSeqs.length > j; i++) {
			if ('0' == seqs[i]) {
				missingSeqs[j++] = i + 1;
			}
		}

		return missingSeqs;
	}

	@Override
	protected void sendMissingData(Object missingDataInfo) throws IGateException {
		byte data[] = new byte[dataBuffer.capacity()];
		long position;
		try {
			// The channel position is saved so normal sending continues after the resends where it
			// left off.
			position = fileChannel.position();
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",new Object[] { fileRepository.getFilePath(), ioe.toString() });
		}

		for (int seq : (int[]) missingDataInfo) {
			try {	// set file channel position
				// Offset of a missing sequence: blocks hold 100 sequences, so block 2, seq 3 with
				// a 1000-byte buffer starts at ((2-1)*100+3-1)*1000 = 102000; the arithmetic is
				// done in long.
				fileChannel.position(((long)(blockNo - 1) * 100 + seq - 1) * dataBuffer.capacity());

				copyFileToBuffer(dataBuffer);
			} catch (IOException ioe) {
				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",new Object[] { fileRepository.getFilePath(), ioe.toString() });
			}

			int readed = dataBuffer.limit();
			if (data.length != readed) {
				data = new byte[readed];
			}
			dataBuffer.get(data);

			// Resends use the same block and sequence numbers so the receiver can place them via
			// isDataPacket.
			writeMessage(createMessage("0410100", blockNo, seq, null, 0, data));	// without receive
		}

		try {
			fileChannel.position(position);	// reset file channel position
		} catch (IOException ioe) {
			throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",new Object[] { fileRepository.getFilePath(), ioe.toString() });
		}
	}

	@Override
	protected boolean closeFileSend() throws IGateException {
		IGateException exception = null;
		closeFileChannel(null);

		Record recv = sendMessage(createMessage("0800800", 0, 0, null, 0, null), r -> defaultPredicate.test(r) && "0810800".equals(getMessageCode(r)));
		String response = getResponse(recv);
		if ("00".equals(response)) {
			fileRepository.setFileStatus('D');
			fileUtils.updateStatus(fileRepository, true);
		} else {
			fileRepository.setFileStatus('E');
			fileUtils.updateStatusWithDeliveryCount(fileRepository);

			exception = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] { adapter.getAdapterId(), response });
			ExceptionManager.handleException(exception);
		}

		adapterParameter.setRequestEndTimestamp(new Date());
		fileUtils.saveFileLog(true, adapterParameter, fileRepository, exception);
		fileRepository = null;

		// Returns true when the send failed, manyMode is off, or activateSend() returns false;
		// otherwise false.
		return null != exception || !manyMode || !activateSend();
	}

	@Override
	protected boolean isClose(Record recv) throws IGateException {
		return "0800900".equals(getMessageCode(recv));
	}

	@Override
	protected void close() throws IGateException {
		if (sending) {
			// The sender closes with 0800900 and waits for 0810900; the receiver waits for 0800900
			// and answers 0810900 with "00".
			sendMessage(createMessage("0800900", 0, 0, null, 0, null), r -> defaultPredicate.test(r) && "0810900".equals(getMessageCode(r)));
		} else {
			readMessage(r -> defaultPredicate.test(r) && "0800900".equals(getMessageCode(r)));
			writeMessage(createMessage("0810900", 0, 0, "00", 0, null));
		}
	}

	@Override
	protected Object composeMessage(Record record) throws IGateException {
		byte data[] = (byte[]) super.composeMessage(record);

		try {
			// PacketUtils.replaceLength rewrites the length field of the composed bytes, using
			// file.charset (ms949 by default) and the adapter's endian.
			PacketUtils.replaceLength(adapter.getProperty("file.charset", "ms949"), adapter.getEndian(), 'D', 4, 0, data, 0);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return data;
	}

	@Override
	protected void makeLoggingData(boolean bRequestData, AdapterParameter adapterParameter, Record record) {
		try {
			// Unless loggingFileData is set, logs of 0710100 and 0410100 keep only the first
			// dataOffset header bytes. Any failure here is logged as a warning and does not stop
			// the transfer.
			if (null != record && !loggingFileData && ("0710100".equals(getMessageCode(record)) || "0410100".equals(getMessageCode(record)))) {
				byte data[] = new byte[dataOffset];

				if (bRequestData) {
					System.arraycopy((byte[])adapterParameter.getRequestData(), 0, data, 0, data.length);
					adapterParameter.setRequestData(data);
				} else {
					System.arraycopy((byte[])adapterParameter.getResponseData(), 0, data, 0, data.length);
					adapterParameter.setResponseData(data);
				}
			}
		} catch (Throwable t) {
			if (logger.isWarnEnabled()) logger.warn(t.getMessage(), t);
		}
	}

	@Override
	protected String getFieldId(FieldCode fieldCode) {
		switch (fieldCode) {
		case FileName:		return "FileName";
		case Message:		return "MessageCode";
		case Organization:	return "OrganizationCode";
		case Peer:			return "Peer";
		case Transmit:		return "Transmit";
		case DataSize:		return "DataSize";
		case BlockNo:		return "BlockNo";
		case SequenceNo:	return "SequenceNo";
		case Response:		return "ResponseCode";
		case FileSize:		return "FileSize";
		case FileTransfer:	return "FileTransfer";
		case Transfer:		return "TransferCode";
		case MissingCount:	return "MissingCount";
		case Data:			return "Data";
		}

		// Any field code not listed maps to null.
		return null;
	}

	@Override
	protected String getFileDate(Record record) {
		// Ignores the record and returns today's date, the same eight characters used in open().
		return PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(0, 8);
	}

	@Override
	protected Object getMissingSequences(Record recv) {
		// ISO-8859-1 maps each byte to one char, the reverse of how createMessage encodes the
		// 0420100 flags.
		return new String((byte[]) getData(recv), StandardCharsets.ISO_8859_1);
	}

	protected int calculateDataSize(Record recv) throws IGateException {
		int max = readSocket.getDataMax() - dataOffset;
		recordLength = (int) getFileSize(recv);
		if (0 < recordLength && max >= recordLength) {
			// Uses the largest multiple of the record length that fits after the header. For
			// example, a maximum of 4196 leaves 4096, and a 300-byte record gives 13 * 300 = 3900.
			return ((max / recordLength) * recordLength);
		}

		throw new IGateActivityException(getId(), "EGAT0044", "[EGAT0044] Invalid Record''s Length {1} at {0}", new Object[] { adapter.getAdapterId(), Integer.toString(recordLength) });
	}

	protected int calculateDataSize() throws IGateException {
		int max = writeSocket.getDataMax() - dataOffset;
		// The sending side reads the record length from the service's file.body.length, which
		// defaults to 0 and then fails the check below.
		recordLength = service.getProperty("file.body.length", 0);
		if (0 < recordLength && max >= recordLength) {
			return ((max / recordLength) * recordLength);
		}

		throw new IGateActivityException(getId(), "EGAT0044", "[EGAT0044] Invalid Record''s Length {1} at {0}", new Object[] { service.getServiceId(), Integer.toString(recordLength) });
	}

	protected void copyFileToBuffer(ByteBuffer dataBuffer) throws IOException {
		// Near the end of the file the limit is cut to the remaining bytes, so a read never runs
		// past the file length; at the end the limit becomes 0.
		long size = fileRepository.getFileLength() - fileChannel.position();
		if (size < dataBuffer.capacity()) {
			dataBuffer.position(0);
			dataBuffer.limit((int) size);
		} else {
			dataBuffer.clear();
		}

		NIOUtils.readFully(fileChannel, dataBuffer);
		// flip leaves the bytes just read between position 0 and the limit for the caller's get.
		dataBuffer.flip();
	}

	protected Record createMessage(String kind, int block, int seq, String resCode, int missingCount, Object data) throws IGateException {
		Record record = createRecord(null);
		String date = PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(2);

		int offset = null != fileName ? fileName.indexOf('_') : -1;
		// Codes starting with 08 carry no file name, and only 0800800 and 0810800 among them carry
		// a Peer. Example: "ABC_123" gives file name "ABC" and peer "123".
		if (!kind.startsWith("08")) {
			setFileName(record, fileName.substring(0, offset));
		}

		setMessageCode(record, kind);
		setOrganizationCode(record, adapter.getProperty("file.organization", (String) null));

		if (!kind.startsWith("08") || "0800800".equals(kind) || "0810800".equals(kind)) {
			setPeer(record, fileName.substring(offset + 1));
		}
		setTransmit(record, date);
		setBlockNo(record, block);
		setSequenceNo(record, seq);

		if (null != resCode) {
			setResponse(record, resCode);
		}

		switch (kind) {
		case "0700100":
			if (sending) {
				setTransferCode(record, "S");
			} else {
				setTransferCode(record, "R");

				// for receive
				record.setFieldValue("StartDate", fileDate.substring(2));	// YYMMDD
				record.setFieldValue("EndDate", fileDate.substring(2));		// YYMMDD
				record.setFieldValue("RecvRange", extractMode);
			}
			break;

		case "0710100":
		case "0410100":
			// DataSize holds the record count and FileSize the record length, so 3900 bytes of
			// 300-byte records are sent as 13 and 300.
			setDataSize(record, ((byte[])data).length / recordLength);
			setFileSize(record, recordLength);
			setData(record, data);
			break;

		case "0420100":
			setMissingCount(record, missingCount);
			setData(record, ((String) data).getBytes(StandardCharsets.ISO_8859_1));
			break;
		}

		return record;
	}

}
