/*
 * Moves one file at a time over a socket using fixed telegram codes: an H0000000 telegram opens a
 * file with its name and size, raw data follows, and a T0000000 telegram closes it with a size for
 * both sides to compare. When receiving, open() parses the first telegram, and the receive hooks
 * then run in order: openFileRecv, readDataPacket and closeFileRecv. When sending, open() calls
 * activateSend, and the send hooks run in order: openFileSend, sendNormalData and closeFileSend.
 * The current fileRepository row holds the file offset that both data loops advance and save. The
 * two buffers are sized in open(), so open() must return true before any data method runs.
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

public class KsdStandardIII extends AbstractFileProtocol {
	/**
	 * Direct buffer sized to the active socket's data maximum; each loop stages one chunk in it
	 * between the file channel and the socket.
	 */
	private ByteBuffer byteBuffer;
	/**
	 * Heap array with the same capacity as byteBuffer, needed because the raw socket reads and
	 * writes take a byte array.
	 */
	private byte[] dataBuffer;

	public KsdStandardIII(Activity meta) {
		super(meta, false);
		this.writeRetry = 4;
	}

	@Override
	protected boolean open() throws IGateException {
		if (!sending) {
			Record record = null;

			try {
				// receive H0000000
				record = parseMessage(adapterParameter.getRequestData());
			} finally {
				// The logging runs in the finally block, so a telegram that fails to parse is
				// still logged, with a null record.
				if (null != loggingActivity) {
					adapterParameter.setResponseData(adapterParameter.getRequestData());
					adapterParameter.setResponseStartTimestamp(adapterParameter.getRequestStartTimestamp());
					adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestEndTimestamp());

					this.makeLoggingData(false, adapterParameter, record);
					this.loggingData("IFR", adapterParameter);
				}
			}

			String messageCode = this.getMessageCode(record);

			switch (messageCode) {
			case "H0000000":
				this.setReceivedRecord(record);
				break;

			// ACKS0000 only records the file name and answers ACKR0000. Returning false skips the
			// buffer allocation below, so no file transfer starts from this call.
			case "ACKS0000":
				this.fileName = this.getFileName(record);
				this.writeMessage(this.createMessage("ACKR0000", 0L));
				return false;

			default:
				throw new IGateActivityException(this.getId(), "EGAT0040",
						"[EGAT0040] Invalid telegram {2} at {0}/{1}",
						new Object[] { adapter.getAdapterId(), "open", messageCode });
			}
		} else {
			if (!this.activateSend())
				return false;
		}

		// The buffer size comes from whichever socket carries the data, the write socket when
		// sending and the read socket otherwise.
		this.byteBuffer = ByteBuffer.allocateDirect(sending ? this.writeSocket.getDataMax() : this.readSocket.getDataMax());
		this.dataBuffer = new byte[this.byteBuffer.capacity()];

		return true;
	}

	@Override
	protected boolean isOpenRecv(Record record) throws IGateException {
		return "H0000000".equals(this.getMessageCode(record));
	}

	@Override
	protected boolean openFileRecv(Record record) throws IGateException {
		this.adapterParameter.setRequestStartTimestamp(new Date());
		this.fileDate = this.getFileDate(record);
		this.fileName = this.getFileName(record);

		// Receive entries are keyed by 'R', the adapter id, today's date, the file name and the
		// sequence. A hit means this file was seen before and may be resumed or already complete.
		this.fileRepository = this.fileUtils
				.getFileRepository(new FileRepositoryPK('R', adapter.getAdapterId(), this.fileDate, this.fileName, this.fileSequence));

		// For a new file, an interface must resolve unless unknownInterfaceMode is set. The peer's
		// size is stored as the expected length.
		if (null == this.fileRepository) {
			this.setInterface();

			if (null == this.interfaceMeta && !this.unknownInterfaceMode)
				throw new IGateActivityException(this.getId(), "EGAT0047", "[EGAT0047] Unrecognized file {1} at {0}",
						new Object[] { adapter.getAdapterId(), this.fileName });

			this.createReceiveFileRepository(this.fileDate, this.fileName, this.fileSequence, false);

			this.fileRepository.setFileLength(this.getFileSize(record));
			this.fileUtils.updateLength(this.fileRepository);
		} else if (!this.fileRepository.isReceived()) {
			if (this.fileRepository.getFileLength() != this.getFileSize(record)) {
				// 수신하던 파일이지만 사이즈가 달라지면 처음부터 받는다
				this.fileRepository.setFileLength(this.getFileSize(record));
				this.fileUtils.updateLength(this.fileRepository);
				this.fileRepository.setFileOffset(0L);
			}

			// For a resumed file, the interface and transaction id are restored from the stored
			// row rather than resolved again.
			this.interfaceMeta = (null != this.fileRepository.getInterfaceServiceId()) ? (Interface) this.interfaceManager
					.get(this.fileRepository.getInterfaceServiceId())
					: null;
			this.transactionContextBean.setValue("TID", this.fileRepository.getTransactionId());
		}

		if (!this.fileRepository.isReceived()) {
			this.transactionContextBean.setValue("IID", this.fileRepository.getInterfaceServiceId());

			// processing
			this.fileRepository.setFileStatus('A');
			this.fileUtils.updateStatus(this.fileRepository, false);

			// Without continueMode a partial file is always received again from byte 0.
			if (!this.continueMode)
				this.fileRepository.setFileOffset(0L);

			try {
				this.openWriteFileChannel(new File(this.fileRepository.getFilePath()).toPath(), this.fileRepository.getFileOffset());
			} catch (IOException ioe) {
				throw new IGateActivityException(this.getId(), ioe, "EGCM0011",
						"[EGCM0011] IO Error at file {0} : {1}",
						new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
			}
		}

		// The reply tells the sender where to start. For example, with 4096 of 10000 bytes stored
		// the reply carries 4096. A file already received replies with its full length, so the
		// sender has nothing left to send.
		this.writeMessage(this.createMessage("H0000000",
				this.fileRepository.isReceived() ? this.fileRepository.getFileLength() : this.fileRepository.getFileOffset()));

		if (!this.fileRepository.isReceived())
			this.fileUtils.saveFileLog(false, this.adapterParameter, this.fileRepository, null);

		return true;
	}

	@Override
	protected void readDataPacket() throws IGateException {
		if (this.fileRepository.isReceived())
			return;

		long size;
		long time = 0L;

		// Each pass reads at most one buffer's worth of the bytes still missing. For example,
		// length 10000, offset 8192 and capacity 4096 ask for 1808 bytes. The offset is then taken
		// from the channel position after the write.
		while (0L < (size = this.fileRepository.getFileLength() - this.fileRepository.getFileOffset())) {
			this.checkReceiveCancel();

			// read to buffer
			this.copyDataToBuffer(this.dataBuffer, size, this.byteBuffer);

			// write to file
			try {
				NIOUtils.writeFully(this.fileChannel, this.byteBuffer);
				this.fileRepository.setFileOffset(this.fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(this.getId(), ioe, "EGCM0011",
						"[EGCM0011] IO Error at file {0} : {1}",
						new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
			}

			long now = System.currentTimeMillis();

			// The offset is saved at most once per second during the loop, and once more after it
			// ends, so a restart resumes near the last byte written.
			if (time + 1000L <= now) {
				this.fileUtils.updateOffset(this.fileRepository);
				time = now;
			}
		}

		this.fileUtils.updateOffset(this.fileRepository);
	}

	@Override
	protected boolean closeFileRecv() throws IGateException {
		this.closeFileChannel(null);

		// The file channel is closed before waiting, so the file is closed even if no matching
		// T0000000 arrives.
		Record record = this.readMessage(readed -> this.defaultPredicate.test(readed) && "T0000000".equals(this.getMessageCode(readed)));

		if (!this.fileRepository.isReceived()) {
			Throwable throwable = null;

			// handle record
			if (this.fileRepository.getFileOffset() == this.getFileSize(record)) {
				this.fileRepository.setFileStatus('D');
				this.fileUtils.updateStatus(this.fileRepository, true);
				this.updateReservedSchedule();
			} else {
				this.fileRepository.setFileStatus('E');
				this.fileUtils.updateStatus(this.fileRepository, true);
				throwable = new IGateActivityException(this.getId(), "EGAT0046",
						"[EGAT0046] Invalid File Size {2} of {1} at {0}", new Object[] { adapter.getAdapterId(),
						fileRepository.getPk().getFileName(), Long.toString(this.getFileSize(record)) });

				if (this.logger.isWarnEnabled()) {
					this.logger.warn(throwable.getMessage(), throwable);
				}

				ExceptionManager.handleException(throwable);
			}

			// T0000000
			this.writeMessage(this.createMessage("T0000000", this.fileRepository.getFileOffset()));

			this.adapterParameter.setRequestEndTimestamp(new Date());
			this.fileUtils.saveFileLog(true, this.adapterParameter, this.fileRepository, throwable);
		} else {
			this.writeMessage(this.createMessage("T0000000", this.fileRepository.getFileLength()));
		}

		// The repository is cleared so the next H0000000 starts a fresh lookup.
		this.fileRepository = null;
		return true;
	}

	@Override
	protected boolean openFileSend() throws IGateException {
		this.adapterParameter.setRequestStartTimestamp(new Date());
		this.service = (Service) this.serviceManager.get(this.fileRepository.getInterfaceServiceId());
		this.fileDate = this.fileRepository.getPk().getFileDate();
		this.fileName = this.fileRepository.getPk().getFileName();

		// send H0000000, receive H0000000
		Record record = this.sendMessage(this.createMessage("H0000000", this.fileRepository.getFileLength()),
				readed -> this.defaultPredicate.test(readed) && "H0000000".equals(
						this.getMessageCode(readed)));

		// processing
		fileRepository.setFileOffset(getFileSize(record));

		try {
			this.openReadFileChannel(new File(this.fileRepository.getFilePath()).toPath(), this.fileRepository.getFileOffset());
		} catch (IOException ioe) {
			throw new IGateActivityException(this.getId(), ioe, "EGCM0011",
					"[EGCM0011] IO Error at file {0} : {1}",
					new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
		}

		this.fileUtils.saveFileLog(false, this.adapterParameter, this.fileRepository, null);

		return true;
	}

	@Override
	protected void sendNormalData() throws IGateException {
		long size;
		long time = 0L;

		// The loop mirrors readDataPacket: read a chunk from the file, take the offset from the
		// channel position, then push the chunk to the socket.
		while (0L < (size = this.fileRepository.getFileLength() - this.fileRepository.getFileOffset())) {
			this.checkSendCancel();

			try {
				// read to buffer
				this.copyFileToBuffer(size, this.byteBuffer);
				this.fileRepository.setFileOffset(this.fileChannel.position());
			} catch (IOException ioe) {
				throw new IGateActivityException(this.getId(), ioe, "EGCM0011",
						"[EGCM0011] IO Error at file {0} : {1}",
						new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
			}

			// write to socket
			this.byteBuffer.get(this.dataBuffer, 0, this.byteBuffer.limit());
			this.writeRawData(this.dataBuffer, 0, this.byteBuffer.limit());

			long now = System.currentTimeMillis();

			if (time + 1000L <= now) {
				this.fileUtils.updateOffset(this.fileRepository);
				time = now;
			}
		}

		this.fileUtils.updateOffset(this.fileRepository);
	}

	@Override
	protected boolean closeFileSend() throws IGateException {
		this.closeFileChannel(null);

		// send T0000000, receive T0000000
		Record record = this.sendMessage(this.createMessage("T0000000", this.fileRepository.getFileLength()),
				readed -> this.defaultPredicate.test(readed) && "T0000000".equals(this.getMessageCode(readed)));

		IGateActivityException exception = null;

		// handle record
		if (this.fileRepository.getFileLength() != this.getFileSize(record)) {
			this.fileRepository.setFileStatus('E');
			this.fileUtils.updateStatusWithDeliveryCount(this.fileRepository);
			exception = new IGateActivityException(this.getId(), "EGAT0046",
					"[EGAT0046] Invalid File Size {2} of {1} at {0}", new Object[] { adapter.getAdapterId(),
					fileRepository.getPk().getFileName(), Long.toString(this.getFileSize(record)) });

			if (this.logger.isWarnEnabled()) {
				this.logger.warn(exception.getMessage(), exception);
			}

			ExceptionManager.handleException(exception);
		} else {
			this.fileRepository.setFileStatus('D');
			this.fileUtils.updateStatus(this.fileRepository, true);
		}

		this.adapterParameter.setRequestEndTimestamp(new Date());
		this.fileUtils.saveFileLog(true, this.adapterParameter, this.fileRepository, exception);

		this.fileRepository = null;
		// The result is false only when no error occurred and activateSend() succeeds. Otherwise
		// it is true.
		return (null != exception) || !this.activateSend();
	}

	@Override
	protected boolean isClose(Record record) throws IGateException {
		// No received record is ever treated as a close request by this check.
		return false;
	}

	@Override
	protected String getFieldId(FieldCode fieldCode) {
		// Maps the generic field codes to record field ids; any code not listed maps to null.
		switch (fieldCode) {
		case Message:
			return "MessageCode";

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
		// The record is ignored. The date is the first eight characters of the current time in the
		// standard pattern, so the receive key depends on the day the file arrives.
		return PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(0, 8);
	}

	protected void copyDataToBuffer(byte[] buffer, long length, ByteBuffer dataBuffer) throws IGateException {
		dataBuffer.clear();
		// The request is capped at the array length. The count returned by readRawData is what
		// enters the buffer, and the flip readies those bytes for the file write.
		dataBuffer.put(buffer, 0, this.readRawData(buffer, 0, buffer.length < length ? buffer.length : (int) length));
		dataBuffer.flip();
	}

	protected void copyFileToBuffer(long length, ByteBuffer dataBuffer) throws IOException {
		// When fewer bytes remain than the capacity, the limit is cut to the remainder so the read
		// stops at the file length. For example, 1808 remaining with capacity 4096 gives a limit
		// of 1808.
		if (length < dataBuffer.capacity()) {
			dataBuffer.position(0);
			dataBuffer.limit((int) length);
		} else {
			dataBuffer.clear();
		}

		NIOUtils.readFully(this.fileChannel, dataBuffer);
		dataBuffer.flip();
	}

	/**
	 * Every telegram carries the current fileName; only the code and the size vary between calls.
	 */
	protected Record createMessage(String tranCode, long fileSize) throws IGateException {
		Record record = this.createRecord(null);
		this.setMessageCode(record, tranCode);
		this.setFileName(record, this.fileName);
		this.setFileSize(record, fileSize);
		return record;
	}
}
