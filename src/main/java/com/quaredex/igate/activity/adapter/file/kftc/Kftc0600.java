/*
 * Runs one side of a block-and-sequence file transfer, as either the center or its peer, over a
 * session whose messages are parsed into Records. open performs the 0600/0610 process 001 login;
 * on the center side it also checks user and password and uses the peer's transfer code to decide
 * whether this side sends or receives. A receiver answers 0630 with 0640 and a resume offset,
 * writes in-order 0320/0310 data packets to a file channel, and buffers early ones in sequenceMap
 * until a 0620 arrives, which it answers with a 0300 bitmap. A sender offers a file with 0630,
 * streams one block of 0320 packets, asks for the bitmap with 0620 and resends gaps as 0310.
 * blockNo, seqNo, dataBuffer, packetLength and fileRepository are shared by both paths and must be
 * set by openFileRecv or openFileSend before the data methods run.
 */
package com.quaredex.igate.activity.adapter.file.kftc;

import com.quaredex.igate.activity.adapter.file.AbstractFileProtocol;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.AbstractConnector;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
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
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public abstract class Kftc0600 extends KftcFile {

	public final static String FILE_DATE_OFFSET = "file.dateOffset";
	public final static String FILE_FITTING_PACKET = "file.fittingPacket";

	/**
	 * True when a length field must be written into every composed message; initialize sets it
	 * only when the session is not an X25Session and the connector's packet.protocol property is
	 * false.
	 */
	protected boolean lengthHeader = false;

	/**
	 * Position, width and compensation of that length field, read from connector properties only
	 * when lengthHeader is true.
	 */
	protected int lengthOffset;
	protected int lengthLength;
	protected int lengthCompensation;

	/**
	 * Each holds the two characters of a configured code as separate strings; setHeader picks
	 * index 0 or 1 from center and sending.
	 */
	protected String[] fileTransferCode;
	protected String[] messageTransferCode;

	/**
	 * Response codes returned for a wrong user, a wrong password, a file already received and an
	 * unrecognized file; all four can be overridden by adapter properties.
	 */
	protected String responseUser = "310";
	protected String responsePassword = "320";
	protected String responseTransferred = "630";
	protected String responseInterface = "631";

	/**
	 * When true, packetLength is lowered to the peer's advertised DataSize if that is smaller.
	 */
	protected boolean fittingPacketLength = true;

	/**
	 * When true and an interface or service meta is known, the data size per packet is rounded
	 * down to whole records.
	 */
	protected boolean recordMode = true;

	/**
	 * When true, block numbers on incoming packets and replies are not compared with blockNo.
	 */
	protected boolean blockCheckOptional = false;

	/**
	 * Index in the file name where four date characters start; zero or less makes getFileDate use
	 * the current date and getFileCode use the whole name.
	 */
	protected int dateOffset;

	protected int sequencePerBlock = 100;

	/**
	 * Largest message size in bytes, taken from the socket's getDataMax and possibly reduced by
	 * fittingPacketLength.
	 */
	protected int packetLength;

	/**
	 * Current block and the next sequence to write or send within it, counted from 1 (the receiver
	 * starts at 0/0 until the first 0320).
	 */
	protected int blockNo;

	protected int seqNo;

	/**
	 * Direct buffer whose capacity is the payload bytes per sequence; that capacity also drives
	 * calculateSequenceCount and calculateFileOffset, so it must be allocated before either is
	 * called.
	 */
	private ByteBuffer dataBuffer;

	/**
	 * Receiver flag: true from the first 0320 of a block (or after a resume) until a 0620 finds no
	 * gaps; isRecvDone stays false while it is set.
	 */
	private boolean needMissingCheck;

	/**
	 * Packets that arrived ahead of seqNo, keyed by sequence number so onMissingCheck can drain
	 * them in order.
	 */
	private Map<Integer, Record> sequenceMap = new TreeMap<Integer, Record>();

	public Kftc0600(Activity meta) {
		super(meta, true);
		this.dateOffset = 4;
	}

	@Override
	protected void initialize(Object... args) throws IGateException {
		this.lengthHeader = !(adapterParameter.getSession() instanceof X25Session)
				&& !((AbstractConnector) adapterParameter.getSession().getConnector())
						.getProperty("packet.protocol", false);
		if (this.lengthHeader) {
			this.lengthOffset = ((AbstractConnector) adapterParameter.getSession().getConnector())
					.getProperty("packet.header.offset", 0);
			this.lengthLength = ((AbstractConnector) adapterParameter.getSession().getConnector())
					.getProperty("packet.header.length", 4);
			this.lengthCompensation = ((AbstractConnector) adapterParameter.getSession().getConnector())
					.getProperty("packet.header.compensation", 0);
			this.dataOffset += (this.lengthOffset + this.lengthLength);
		}

		super.initialize(args);

		// The code property must have at least two characters, otherwise charAt(1) throws
		// StringIndexOutOfBoundsException.
		String opt = this.adapter.getProperty("file.code.fileTransfer", "RS");
		this.fileTransferCode = new String[] { Character.toString(opt.charAt(0)), Character.toString(opt.charAt(1)) };

		opt = this.adapter.getProperty("file.code.messageTransfer", "BC");
		this.messageTransferCode = new String[] { Character.toString(opt.charAt(0)),
				Character.toString(opt.charAt(1)) };

		this.responseUser = this.adapter.getProperty("file.response.user", this.responseUser);
		this.responsePassword = this.adapter.getProperty("file.response.password", this.responsePassword);
		this.responseTransferred = this.adapter.getProperty("file.response.transferred", this.responseTransferred);
		this.responseInterface = this.adapter.getProperty("file.response.interface", this.responseInterface);

		this.dateOffset = this.adapter.getProperty(FILE_DATE_OFFSET, this.dateOffset);
		this.sequencePerBlock = this.adapter.getProperty("file.block.sequenceNo", this.sequencePerBlock);
		this.fittingPacketLength = this.adapter.getProperty(FILE_FITTING_PACKET, this.fittingPacketLength);
		this.recordMode = this.adapter.getProperty("file.mode.record", this.recordMode);
		this.blockCheckOptional = this.adapter.getProperty("file.check.blockNo.optional", this.blockCheckOptional);
	}

	@Override
	protected boolean open() throws IGateException {
		if (center) {
			Record record = null;
			Object request = null;
			try {
				request = adapterParameter.getRequestData();
				// doHealthCheck is false here, so parseMessage always runs unless a subclass
				// overrides it; a null record means nothing was parsed.
				record = doHealthCheck(request) ? null : parseMessage(request);

				if (null == record) {
					// nothing to log without a parsed message
					request = null;
					return false;
				}

				// The peer sends fileTransferCode[1] when it wants to receive (see setHeader), so
				// this side becomes the sender.
				sending = this.fileTransferCode[1].equals(getFileTransferCode(record));
			} finally {
				// Logs the incoming login both on success and when parsing throws, tagged SFR or
				// IFR depending on the direction found.
				if (null != loggingActivity && null != request) {
					adapterParameter.setResponseData(request);
					adapterParameter.setResponseStartTimestamp(adapterParameter.getRequestStartTimestamp());
					adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestEndTimestamp());
					makeLoggingData(false, adapterParameter, record);
					loggingData((sending ? "S" : "I") + "FR", adapterParameter);
				}
			}

			String kind = getMessageCode(record) + "/" + getProcessCode(record);
			if (!"0600/001".equals(kind)) {
				throw new IGateActivityException(this.getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}",
						new Object[] { this.adapter.getAdapterId(), "open", kind });
			}

			String resCode = "000";
			String userId = this.adapter.getProperty("file.userId", (String) null);
			kind = getUserId(record);
			// Authentication is applied only when file.userId is configured; a user mismatch wins
			// over a password check, and the configured password is decrypted before comparison
			// with the one taken from the record.
			if (!StringUtils.isBlank(userId)) {
				String password;
				if (!userId.equals(kind)) {
					resCode = this.responseUser;
					if (this.logger.isWarnEnabled()) {
						MessageLog.warn(this.logger, "EGAT0042", "[EGAT0042] Invalid user {1} at {0}",
								new Object[] { this.adapter.getAdapterId(), kind });
					}
				} else if (!StringUtils.isBlank(password = this.adapter.getProperty("file.password", (String) null))
						&& !Password.decrypt(password).equals(decryption(record))) {
					resCode = this.responsePassword;
					if (this.logger.isWarnEnabled()) {
						MessageLog.warn(this.logger, "EGAT0043", "[EGAT0043] Invalid password of {1} at {0}",
								new Object[] { this.adapter.getAdapterId(), kind });
					}
				}
			}

			// Pending outgoing files are loaded only after a successful login.
			if (this.sending && "000".equals(resCode)) {
				this.fileSends = this.fileUtils.getSending(this.adapter.getAdapterId(), true);
			}

			// The 0610 reply echoes the peer's user id and carries resCode even when login failed.
			record = create0600("0610", resCode, "001");
			setUserId(record, kind);
			writeMessage(record);

			if (this.sending) {
				// When activateSend finds nothing, fileRepository is cleared so openFileSend
				// returns false.
				if (activateSend()) {
					this.fileDate = this.fileRepository.getPk().getFileDate();
					this.fileName = this.fileRepository.getPk().getFileName();
				} else {
					this.fileRepository = null;
				}
			}

			// The reply has already been written, so a rejected login still answers the peer
			// before returning false.
			return "000".equals(resCode);
		} else {
			if (this.sending) {
				// The peer side only logs in as sender when activateSend has a file; otherwise no
				// message is sent at all.
				if (!activateSend()) {
					return false;
				}

				this.fileDate = this.fileRepository.getPk().getFileDate();
				this.fileName = this.fileRepository.getPk().getFileName();

				Record record = sendMessage(create0600("0600", "000", "001"),
						readed -> defaultPredicate.test(readed) && "0610".equals(getMessageCode(readed))
								&& "001".equals(getProcessCode(readed)));
				String response = getResponse(record);
				// A rejected login puts the selected file back to status 'R' before throwing, so
				// it can be picked up again.
				if (!"000".equals(response)) {
					this.fileRepository.setFileStatus('R');
					this.fileUtils.updateStatus(this.fileRepository, false);
					this.fileRepository = null;

					throw new IGateActivityException(this.getId(), "EGAT0041",
							"[EGAT0041] Invalid response code {1} at {0}",
							new Object[] { this.adapter.getAdapterId(), response });
				}
			} else {
				// A receiving peer accepts either the 0610/001 login reply or an immediate 0630
				// file offer, which is handed to setReceivedRecord for the receive loop.
				Record record = sendMessage(create0600("0600", "000", "001"), defaultPredicate);
				String kind = getMessageCode(record);
				if ("0610".equals(kind)) {
					kind = getProcessCode(record);
					if (!"001".equals(kind)) {
						throw new IGateActivityException(this.getId(), "EGAT0040",
								"[EGAT0040] Invalid telegram {2} at {0}/{1}",
								new Object[] { this.adapter.getAdapterId(), "open", "0610/" + kind });
					}

					kind = getResponse(record);
					if (!"000".equals(kind)) {
						throw new IGateActivityException(this.getId(), "EGAT0041",
								"[EGAT0041] Invalid response code {1} at {0}",
								new Object[] { this.adapter.getAdapterId(), kind });
					}
				} else if ("0630".equals(kind)) {
					setReceivedRecord(record);
				} else {
					throw new IGateActivityException(this.getId(), "EGAT0040",
							"[EGAT0040] Invalid telegram {2} at {0}/{1}",
							new Object[] { this.adapter.getAdapterId(), "open", kind });
				}
			}
		}

		return true;
	}

	@Override
	protected boolean isOpenRecv(Record record) throws IGateException {
		return "0630".equals(getMessageCode(record));
	}

	@Override
	protected boolean openFileRecv(Record record) throws IGateException {
		String resCode = null;
		long receivedLength = 0L;
		adapterParameter.setRequestStartTimestamp(new Date());

		this.fileDate = getFileDate(record);
		this.fileName = getFileName(record);
		this.fileRepository = this.fileUtils
				.getFileRepository(new FileRepositoryPK('R',
						this.adapter.getAdapterId(), this.fileDate, this.fileName, this.fileSequence));
		if (null == this.fileRepository) {
			setInterface();
			// Files without interface meta are accepted only when unknownInterfaceMode is set.
			if (null == this.interfaceMeta && !this.unknownInterfaceMode) {
				resCode = this.responseInterface;

				IGateActivityException iGateActivityException = new IGateActivityException(this.getId(), "EGAT0047",
						"[EGAT0047] Unrecognized file {1} at {0}",
						new Object[] { this.adapter.getAdapterId(), this.fileName });
				if (this.logger.isWarnEnabled()) {
					this.logger.warn(iGateActivityException.getMessage(), iGateActivityException);
				}
				ExceptionManager.handleException(iGateActivityException);
			} else {
				createReceiveFileRepository(this.fileDate, this.fileName, this.fileSequence, false);
				this.fileRepository.setFileLength(getFileSize(record));
				this.fileUtils.updateLength(this.fileRepository);
			}
		} else {
			if (this.fileRepository.isReceived()) {
				resCode = this.responseTransferred;
				receivedLength = this.fileRepository.getFileOffset();
				this.fileRepository = null;
			} else {
				// A changed announced size invalidates any partial data, so the offset restarts at
				// zero.
				if (this.fileRepository.getFileLength() != getFileSize(record)) {
					this.fileRepository.setFileLength(getFileSize(record));
					this.fileUtils.updateLength(this.fileRepository);
					this.fileRepository.setFileOffset(0L);
				}

				this.interfaceMeta = null != this.fileRepository.getInterfaceServiceId()
						? (Interface) this.interfaceManager.get(this.fileRepository.getInterfaceServiceId())
						: null;
				this.transactionContextBean.setValue("TID", this.fileRepository.getTransactionId());
			}
		}

		if (null == resCode) {
			this.transactionContextBean.setValue("IID", this.fileRepository.getInterfaceServiceId());
			this.fileRepository.setFileStatus('A');
			this.fileUtils.updateStatus(this.fileRepository, false);

			// Resuming is kept only in continueMode, and in record mode only when interface meta
			// is known; otherwise writing starts at zero.
			if (!this.continueMode || this.recordMode && null == this.interfaceMeta) {
				this.fileRepository.setFileOffset(0L);
			}

			this.packetLength = this.readSocket.getDataMax();
			if (this.fittingPacketLength) {
				fittingPacketLength(record);
			}
			this.dataBuffer = ByteBuffer.allocateDirect(calculateDataSize(this.interfaceMeta));

			// Resume example with buffer capacity 1000, sequencePerBlock 100 and offset 250500:
			// 251 sequences, blockNo 3, seqNo 52. needMissingCheck is set so the next 0320
			// continues block 3 instead of opening a new block.
			if (0L == this.fileRepository.getFileOffset()) {
				this.seqNo = this.blockNo = 0;
				this.needMissingCheck = false;
			} else {
				this.seqNo = calculateSequenceCount(this.fileRepository.getFileOffset());
				this.blockNo = this.seqNo / this.sequencePerBlock + 1;
				this.seqNo = this.seqNo % this.sequencePerBlock + 1;
				this.needMissingCheck = true;
			}

			try {
				openWriteFileChannel(new File(this.fileRepository.getFilePath()).toPath(),
						this.fileRepository.getFileOffset());
				resCode = "000";
			} catch (IOException ioe) {
				throw new IGateActivityException(this.getId(), ioe, "EGCM0011",
						"[EGCM0011] IO Error at file {0} : {1}",
						new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
			}
		}
		// The 0640 FileSize field carries the offset the sender should resume from, or the stored
		// offset when the file was already received.
		writeMessage(create0630("0640", resCode,
				null == this.fileRepository ? receivedLength : this.fileRepository.getFileOffset()));

		if (null != this.fileRepository) {
			this.fileUtils.saveFileLog(false, adapterParameter, this.fileRepository, null);
		}

		return true;
	}

	@Override
	protected boolean isRecvDone() throws IGateException {
		// Done when the file was rejected, or when every byte is written and no block is still
		// open.
		return null == this.fileRepository
				|| this.fileRepository.getFileLength() <= this.fileRepository.getFileOffset() && !this.needMissingCheck;
	}

	@Override
	protected boolean isDataPacket(Record record) throws IGateException {
		// 0310 resends are checked against the current block only; the first 0320 of a new block
		// bumps blockNo, restarts seqNo at 1 and drops leftovers in sequenceMap. On a fresh file
		// blockNo goes from 0 to 1 here.
		switch (getMessageCode(record)) {
		case "0310":
			break;
		case "0320": {
			if (!this.needMissingCheck) {
				this.blockNo++;
				this.seqNo = 1;
				this.needMissingCheck = true;
				this.sequenceMap.clear();
			}

			break;
		}
		default:
			return false;
		}

		return this.blockCheckOptional || getBlockNo(record) == this.blockNo;
	}

	@Override
	protected void onDataPacket(Record record) throws IGateException {
		int sequence = getSequenceNo(record);
		if (sequence == this.seqNo) {
			copyDataToBuffer(record, this.dataBuffer);

			try {
				NIOUtils.writeFully(this.fileChannel, this.dataBuffer);

				this.fileRepository.setFileOffset(this.fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(this.getId(), ioe, "EGCM0011",
						"[EGCM0011] IO Error at file {0} : {1}",
						new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
			}

			this.seqNo++;
		} else {
			sequenceMap.put(getSequenceNo(record), record);
		}
	}

	@Override
	protected boolean isMissingCheck(Record record) throws IGateException {
		return "0620".equals(getMessageCode(record))
				&& (this.blockCheckOptional || getBlockNo(record) == this.blockNo);
	}

	@Override
	protected void onMissingCheck(Record record) throws IGateException {
		int curSeqNo = getSequenceNo(record);
		int missingCount = 0;
		// The argument only sets the initial capacity.
		StringBuffer sb = new StringBuffer(curSeqNo);
		for (int idx = 1; this.seqNo > idx; idx++) {
			sb.append('1');
		}

		for (int idx = this.seqNo; curSeqNo >= idx; idx++) {
			if (this.sequenceMap.containsKey(new Integer(idx))) {
				if (0 == missingCount) {
					onDataPacket(this.sequenceMap.remove(new Integer(idx)));
				}
				sb.append('1');
			} else {
				sb.append('0');
				missingCount++;
			}
		}

		// With no gaps the offset is saved and the block closed, so the next 0320 starts a new
		// block.
		if (0 == missingCount) {
			this.fileUtils.updateOffset(this.fileRepository);
			this.needMissingCheck = false;
		}

		writeMessage(create0300(this.blockNo, curSeqNo, missingCount, sb.toString()));
	}

	@Override
	protected boolean isCloseRecv(Record record) throws IGateException {
		if (!"0600".equals(getMessageCode(record))) {
			return false;
		}

		switch (getProcessCode(record)) {
		case "002":
		case "003":
		case "004":
			return true;
		default:
			return false;
		}
	}

	@Override
	protected boolean closeFileRecv() throws IGateException {
		closeFileChannel(null);

		Record record = readMessage(readed -> {
			if (!defaultPredicate.test(readed) || !"0600".equals(getMessageCode(readed))) {
				return false;
			}

			switch (getProcessCode(readed)) {
			case "002":
			case "003":
			case "004":
				return true;
			default:
				return false;
			}
		});

		String tx = getProcessCode(record);

		if (null != this.fileRepository) {
			Throwable throwable = null;
			if (this.fileRepository.getFileLength() <= this.fileRepository.getFileOffset()) {
				this.fileRepository.setFileStatus('D');
				this.fileUtils.updateStatus(this.fileRepository, true);

				if (center) {
					updateReservedSchedule();
				} else {
					callUpdateReservedSchedule();
				}
			} else {
				this.fileRepository.setFileStatus('E');
				this.fileUtils.updateStatus(this.fileRepository, true);

				throwable = new IGateActivityException(this.getId(), "EGAT0046",
						"[EGAT0046] Invalid File Size {2} of {1} at {0}",
						new Object[] { this.adapter.getAdapterId(), this.fileRepository.getPk().getFileName(),
								Long.toString(getFileSize(record)) });
				if (this.logger.isWarnEnabled()) {
					this.logger.warn(throwable.getMessage(), throwable);
				}
				ExceptionManager.handleException(throwable);
			}

			adapterParameter.setRequestEndTimestamp(new Date());
			this.fileUtils.saveFileLog(true, adapterParameter, this.fileRepository, throwable);
			this.fileRepository = null;
		}

		// For 004 the closing record goes to setReceivedRecord and no 0610 is written here; close
		// then replies to it.
		if ("004".equals(tx)) {
			setReceivedRecord(record);
		} else {
			writeMessage(create0600("0610", "000", tx));
		}

		// Returns false for process code 002 and true for 003 and 004.
		return !"002".equals(tx);
	}

	@Override
	protected boolean openFileSend() throws IGateException {
		if (null == this.fileRepository) {
			return false;
		}

		adapterParameter.setRequestStartTimestamp(new Date());

		this.service = (Service) this.serviceManager.get(this.fileRepository.getInterfaceServiceId());
		this.packetLength = this.writeSocket.getDataMax();

		Record record = sendMessage(create0630("0630", "000", this.fileRepository.getFileLength()),
				readed -> defaultPredicate.test(readed) && "0640".equals(getMessageCode(readed)));
		String response = getResponse(record);
		if (this.responseTransferred.equals(response)) {
			this.fileRepository.setFileStatus('D');
			this.fileUtils.updateStatus(this.fileRepository, false);
			this.fileRepository = null;
		} else if (!"000".equals(response)) {
			this.fileRepository.setFileStatus('E');
			this.fileUtils.updateStatusWithDeliveryCount(this.fileRepository);

			IGateActivityException iGateActivityException = new IGateActivityException(this.getId(), "EGAT0041",
					"[EGAT0041] Invalid response code {1} at {0}",
					new Object[] { this.adapter.getAdapterId(), response });
			if (this.logger.isWarnEnabled()) {
				this.logger.warn(iGateActivityException.getMessage(), iGateActivityException);
			}
			ExceptionManager.handleException(iGateActivityException);

			this.fileUtils.saveFileLog(false, adapterParameter, this.fileRepository, iGateActivityException);
			this.fileRepository = null;
			return false;
		} else {
			// The peer's FileSize field is the offset already stored on its side.
			this.fileRepository.setFileOffset(getFileSize(record));
			if (this.fittingPacketLength) {
				fittingPacketLength(record);
			}
			this.dataBuffer = ByteBuffer.allocateDirect(calculateDataSize(this.service));
			// Same block arithmetic as the receiver; for example capacity 1000, sequencePerBlock
			// 100 and offset 250500 give blockNo 3 and seqNo 52.
			if (0L < this.fileRepository.getFileOffset()) {
				long seqs = calculateSequenceCount(this.fileRepository.getFileOffset());
				this.blockNo = (int) (seqs / this.sequencePerBlock + 1L);
				this.seqNo = (int) (seqs % this.sequencePerBlock + 1L);
			} else {
				this.blockNo = this.seqNo = 1;
			}

			try {
				openReadFileChannel(new File(this.fileRepository.getFilePath()).toPath(),
						this.fileRepository.getFileOffset());
			} catch (IOException ioe) {
				throw new IGateActivityException(this.getId(), ioe, "EGCM0011",
						"[EGCM0011] IO Error at file {0} : {1}",
						new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
			}

			this.fileUtils.saveFileLog(false, adapterParameter, this.fileRepository, null);
		}

		return true;
	}

	@Override
	protected boolean isSendDone() throws IGateException {
		return null == this.fileRepository || this.fileRepository.getFileLength() <= this.fileRepository.getFileOffset();
	}

	@Override
	protected void sendNormalData() throws IGateException {
		// Sends 0320 packets until the block is full or the file runs out. The data array is
		// reallocated only when a chunk's length differs, which happens with the last short chunk.
		byte[] data = new byte[this.dataBuffer.capacity()];
		while (this.sequencePerBlock >= this.seqNo) {
			try {
				copyFileToBuffer(this.dataBuffer);
			} catch (IOException ioe) {
				throw new IGateActivityException(this.getId(), ioe, "EGCM0011",
						"[EGCM0011] IO Error at file {0} : {1}",
						new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
			}

			int readed = this.dataBuffer.limit();
			// copyFileToBuffer yields a zero limit once the channel reaches fileLength.
			if (0 >= readed) {
				break;
			}

			if (data.length != readed) {
				data = new byte[readed];
			}
			this.dataBuffer.get(data);

			writeMessage(create0320("0320", this.blockNo, this.seqNo, data));

			this.seqNo++;
		}
	}

	@Override
	protected Object sendMissingCheck() throws IGateException {
		Record record = sendMessage(create0620(this.blockNo, this.seqNo - 1),
				readed -> defaultPredicate.test(readed) && "0300".equals(getMessageCode(readed))
						&& (this.blockCheckOptional || getBlockNo(readed) == this.blockNo));

		String response = getResponse(record);
		if (!"000".equals(response)) {
			throw new IGateActivityException(this.getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}",
					new Object[] { this.adapter.getAdapterId(), response });
		}

		int missingCount = getMissingCount(record);
		if (0 == missingCount) {
			try {
				this.fileRepository.setFileOffset(this.fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(this.getId(), ioe, "EGCM0011",
						"[EGCM0011] IO Error at file {0} : {1}",
						new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
			}

			this.fileUtils.updateOffset(this.fileRepository);
			this.blockNo++;
			this.seqNo = 1;

			return null;
		}

		char[] seqs = ((String) getMissingSequences(record)).toCharArray();
		int[] missingSeqs = new int[missingCount];

		// Bitmap position i maps to sequence i+1, so "110101" with count 2 gives [3, 5].
		for (int seqIndex = 0, missingIndex = 0; seqs.length > seqIndex
				&& missingSeqs.length > missingIndex; seqIndex++) {
			if ('0' == seqs[seqIndex]) {
				missingSeqs[missingIndex++] = seqIndex + 1;
			}
		}
		return missingSeqs;
	}

	@Override
	protected void sendMissingData(Object missingDataInfo) throws IGateException {
		byte[] data = new byte[this.dataBuffer.capacity()];
		long position;
		try {
			position = this.fileChannel.position();
		} catch (IOException ioe) {
			throw new IGateActivityException(this.getId(), ioe, "EGCM0011",
					"[EGCM0011] IO Error at file {0} : {1}",
					new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
		}

		for (int seq : (int[]) missingDataInfo) {
			try {
				this.fileChannel.position(calculateFileOffset(seq));
				copyFileToBuffer(this.dataBuffer);
			} catch (IOException ioe) {
				throw new IGateActivityException(this.getId(), ioe, "EGCM0011",
						"[EGCM0011] IO Error at file {0} : {1}",
						new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
			}

			int readed = this.dataBuffer.limit();
			if (data.length != readed) {
				data = new byte[readed];
			}
			this.dataBuffer.get(data);

			writeMessage(create0320("0310", this.blockNo, seq, data));
		}

		try {
			this.fileChannel.position(position);
		} catch (IOException ioe) {
			throw new IGateActivityException(this.getId(), ioe, "EGCM0011",
					"[EGCM0011] IO Error at file {0} : {1}",
					new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
		}
	}

	@Override
	protected boolean closeFileSend() throws IGateException {
		closeFileChannel(null);

		// activateSend leaves the next entry in fileRepository (as in open), so the finished entry
		// is kept here for status and logging.
		FileRepository currFileRepository = this.fileRepository;
		boolean actived = this.manyMode ? activateSend() : false;
		try {
			Record record = sendMessage(create0600("0600", "000", actived ? "002" : "003"),
					readed -> defaultPredicate.test(readed) && "0610".equals(getMessageCode(readed)));
			if (null != currFileRepository) {
				IGateActivityException exception = null;
				String response = getResponse(record);
				// responseTransferred counts as success just like 000.
				if (!"000".equals(response) && !this.responseTransferred.equals(response)) {
					currFileRepository.setFileStatus('E');
					this.fileUtils.updateStatusWithDeliveryCount(currFileRepository);

					exception = new IGateActivityException(this.getId(), "EGAT0041",
							"[EGAT0041] Invalid response code {1} at {0}",
							new Object[] { this.adapter.getAdapterId(), response });
					ExceptionManager.handleException(exception);
				} else {
					currFileRepository.setFileStatus('D');
					this.fileUtils.updateStatus(currFileRepository, true);
				}

				adapterParameter.setRequestEndTimestamp(new Date());
				this.fileUtils.saveFileLog(true, adapterParameter, currFileRepository, exception);
			}
		} catch (IGateException | RuntimeException | Error ige) {
			// On failure a newly activated file still in 'A' goes back to 'R', the finished entry
			// is restored and the exception is rethrown.
			if (actived && 'A' == this.fileRepository.getFileStatus()) {
				this.fileRepository.setFileStatus('R');
				this.fileUtils.updateStatus(this.fileRepository, false);
			}
			this.fileRepository = currFileRepository;

			throw ige;
		}

		if (actived) {
			this.fileDate = this.fileRepository.getPk().getFileDate();
			this.fileName = this.fileRepository.getPk().getFileName();
		} else {
			this.fileRepository = null;
			return true;
		}

		return false;
	}

	@Override
	protected boolean isClose(Record record) throws IGateException {
		return "0600".equals(getMessageCode(record)) && "004".equals(getProcessCode(record));
	}

	@Override
	protected void close() throws IGateException {
		if (this.sending) {
			sendMessage(create0600("0600", "000", "004"), defaultPredicate);
		} else {
			readMessage(readed -> defaultPredicate.test(readed) && "0600".equals(getMessageCode(readed))
					&& "004".equals(getProcessCode(readed)));
			writeMessage(create0600("0610", "000", "004"));
		}
	}

	@Override
	protected Object composeMessage(Record record) throws IGateException {
		byte[] data = (byte[]) super.composeMessage(record);

		if (this.lengthHeader) {
			try {
				PacketUtils.replaceLength(this.adapter.getProperty("file.charset", "ms949"), this.adapter.getEndian(),
						'D', this.lengthLength, this.lengthCompensation, data, this.lengthOffset);
			} catch (RuntimeException | Error e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		return data;
	}

	@Override
	protected void makeLoggingData(boolean isRequestData, AdapterParameter param, Record record) {
		try {
			if (null != record && !this.loggingFileData) {
				switch (getMessageCode(record)) {
				case "0310":
				case "0320":
					byte[] data = new byte[this.dataOffset];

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
			if (this.logger.isWarnEnabled()) {
				this.logger.warn(t.getMessage(), t);
			}
		}
	}

	@Override
	protected String getFieldId(AbstractFileProtocol.FieldCode fieldCode) {
		switch (fieldCode) {
		case Organization:
			return "HEAD\\OrganizationCode";
		case Message:
			return "HEAD\\MessageCode";
		case FileTransfer:
			return "HEAD\\FileTransfer";
		case Transfer:
			return "HEAD\\TransferCode";
		case Response:
			return "HEAD\\ResponseCode";
		case Transmit:
			return "BODY\\Transmit";
		case Process:
			return "BODY\\ProcessCode";
		case UserId:
			return "BODY\\UserId";
		case Password:
			return "BODY\\Password";
		case BlockNo:
			return "BODY\\BlockNo";
		case SequenceNo:
			return "BODY\\SequenceNo";
		case FileName:
			return "BODY\\FileName";
		case FileSize:
			return "BODY\\FileSize";
		case MissingCount:
			return "BODY\\MissingCount";
		case MissingSequences:
			return "BODY\\MissingSequences";
		case DataSize:
			return "BODY\\DataSize";
		case Data:
			return "BODY\\Data";
		default:
			return null;
		}
	}

	@Override
	protected String getFileDate(Record record) {
		if (0 < this.dateOffset) {
			String date = getFileName(record).substring(this.dateOffset, this.dateOffset + 4);
			int fileMonth = Integer.parseInt(date.substring(0, 2));
			LocalDate localDate = LocalDate.now();
			int year = localDate.getYear();
			if (fileMonth > localDate.getMonthValue()) {
				year--;
			}
			return String.format("%04d", year) + date;
		} else {
			// Without a date offset, the date is the first eight characters of the current time
			// formatted with PatternUtils.dateFormatStandard.
			return PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(0, 8);
		}
	}

	@Override
	protected String getFileCode(String fileName) {
		return 0 < this.dateOffset ? fileName.substring(0, this.dateOffset) : fileName;
	}

	/**
	 * Hook for subclasses; returning true makes the center's open treat the request as a health
	 * check and return false.
	 */
	protected boolean doHealthCheck(Object request) throws IGateException {
		return false;
	}

	/**
	 * Uses the smaller of the local packet length and the peer's DataSize field, so both sides
	 * agree on packet size.
	 */
	protected void fittingPacketLength(Record record) throws IGateException {
		int remotePacketSize = getDataSize(record);
		if (remotePacketSize < this.packetLength) {
			this.packetLength = remotePacketSize;
		}
	}

	/**
	 * Payload per packet is packetLength minus dataOffset, rounded down to whole records in record
	 * mode. Example: 4096 - 96 = 4000 with 300-byte records gives 3900. A record length of zero or
	 * less, or larger than the payload, throws; the message reads fileRepository, so it must be
	 * set.
	 */
	protected int calculateDataSize(PropertiedMeta metaProperty) throws IGateException {
		if (this.recordMode && null != metaProperty) {
			int recordLength = metaProperty.getProperty("file.body.length", 0);
			if (0 >= recordLength || this.packetLength - this.dataOffset < recordLength) {
				throw new IGateActivityException(this.getId(), "EGAT0044",
						"[EGAT0044] Invalid Record''s Length {1} at {0}",
						new Object[] { this.fileRepository.getInterfaceServiceId(), Integer.toString(recordLength) });
			}

			return (this.packetLength - this.dataOffset) / recordLength * recordLength;
		} else {
			return this.packetLength - this.dataOffset;
		}
	}

	/**
	 * Ceiling division, so a partial last chunk counts: 2500 bytes with capacity 1000 gives 3.
	 */
	protected int calculateSequenceCount(long size) {
		int blockLength = this.dataBuffer.capacity();
		return (int) ((size + blockLength - 1) / blockLength);
	}

	/**
	 * Byte offset of a 1-based sequence in the current block: blockNo 3, seq 5, 100 per block and
	 * capacity 1000 give 204000.
	 */
	protected long calculateFileOffset(int seq) {
		return ((long) (this.blockNo - 1) * this.sequencePerBlock + seq - 1) * this.dataBuffer.capacity();
	}

	/**
	 * Copies DataSize bytes of the record's Data field; ByteBuffer.put throws
	 * BufferOverflowException if that exceeds the buffer capacity.
	 */
	protected void copyDataToBuffer(Record record, ByteBuffer dataBuffer) throws IGateException {
		dataBuffer.clear();
		dataBuffer.put((byte[]) getData(record), 0, getDataSize(record));
		dataBuffer.flip();
	}

	/**
	 * Limits the read to the bytes left before fileLength, so the last chunk is short and an
	 * exhausted file gives an empty buffer.
	 */
	protected void copyFileToBuffer(ByteBuffer dataBuffer) throws IOException {
		long size = this.fileRepository.getFileLength() - this.fileChannel.position();
		if (size < dataBuffer.capacity()) {
			dataBuffer.position(0);
			dataBuffer.limit((int) size);
		} else {
			dataBuffer.clear();
		}
		NIOUtils.readFully(this.fileChannel, dataBuffer);
		dataBuffer.flip();
	}

	/**
	 * Hook called on the non-center side when a received file is complete.
	 */
	protected void callUpdateReservedSchedule() {
		// NOP
	}

	protected Record create0300(int block, int seq, int count, String missingCheck) throws IGateException {
		Record record = createRecord("0300");
		setHeader(record, "0300", "000");

		setBlockNo(record, block);
		setSequenceNo(record, seq);
		setMissingCount(record, count);
		setMissingSequences(record, missingCheck);

		return record;
	}

	/**
	 * Uses the 0320 layout for both 0320 data and 0310 resend messages; only the message code
	 * differs.
	 */
	protected Record create0320(String kind, int block, int seq, byte[] data) throws IGateException {
		Record record = createRecord("0320");
		setHeader(record, kind, null);

		setBlockNo(record, block);
		setSequenceNo(record, seq);
		setDataSize(record, data.length);
		setData(record, data);

		return record;
	}

	/**
	 * Transmit is characters 4 to 14 of the formatted current time. A login (0600/001) also
	 * carries the configured user id and, when a password is configured, a value from encryption
	 * computed with the same timestamp.
	 */
	protected Record create0600(String kind, String resCode, String tx) throws IGateException {
		long current = System.currentTimeMillis();
		Record record = createRecord(kind);
		setHeader(record, kind, resCode);
		setTransmit(record, PatternUtils.dateFormatStandard.format(current).substring(4, 14));

		setProcessCode(record, tx);
		if ("0600".equals(kind) && "001".equals(tx)) {
			setUserId(record, this.adapter.getProperty("file.userId", (String) null));
			if (!StringUtils.isBlank(this.adapter.getProperty("file.password", (String) null))) {
				setPassword(record, encryption(current));
			}
		}

		return record;
	}

	protected Record create0620(int block, int seq) throws IGateException {
		Record record = createRecord("0620");
		setHeader(record, "0620", null);

		setBlockNo(record, block);
		setSequenceNo(record, seq);

		return record;
	}

	/**
	 * DataSize carries this side's packetLength, which the peer passes to fittingPacketLength.
	 */
	protected Record create0630(String kind, String resCode, long fileSize) throws IGateException {
		Record record = createRecord(kind);
		setHeader(record, kind, resCode);

		setFileName(record, this.fileName);
		setFileSize(record, fileSize);
		setDataSize(record, this.packetLength);

		return record;
	}

	protected void setHeader(Record record, String kind, String resCode) throws IGateException {
		setOrganizationCode(record, this.adapter.getProperty("file.organization", (String) null));
		setMessageCode(record, kind);

		// The center uses index 1 when sending and 0 when receiving, the peer the reverse, so each
		// peer's code matches the direction the other side expects; TransferCode is index 1 for
		// the center and 0 for the peer.
		setFileTransferCode(record, this.center
				? this.sending ? this.fileTransferCode[1] : this.fileTransferCode[0]
				: this.sending ? this.fileTransferCode[0] : this.fileTransferCode[1]);
		setTransferCode(record, this.center ? this.messageTransferCode[1] : this.messageTransferCode[0]);

		record.setFieldValue("HEAD\\FileName", this.fileName);
		// A null resCode leaves the response field unset, as in data and 0620 messages.
		if (null != resCode) {
			setResponse(record, resCode);
		}
	}

}
