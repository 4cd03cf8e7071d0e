/*
 * Runs an EFT file transfer over LgupEdi with a 40-byte header in front of every data block. The
 * connector's packet.mode chooses between two framings. Length-header packets (L) are read and
 * written whole with readPacket and writePacket. A raw stream (default S) is read header first,
 * then by the body length the header declares. Each outgoing block gets an SND header with a
 * running sequence number and the block length. The 003, 100, 110, 130 and 007 records get a
 * business header built from the organization code and extract peer, and the 110 and 130 replies
 * also echo the request date that openFileRecv saved.
 */
package com.quaredex.igate.activity.adapter.file.kftc;

import com.quaredex.igate.activity.adapter.file.lgup.LgupEdi;
import com.quaredex.igate.connector.AbstractConnector;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class KftcEFT extends LgupEdi {
	/** 업무 구분 필드 */
	public final static String FIELD_BUSINESS = "Business";
	/** 길이 헤더 모드 여부 */
	protected boolean lengthHeader;
	/** 길이 오프셋 */
	protected int lengthOffset;
	/** 길이 헤더 길이 */
	protected int lengthLength;
	/** 길이 보정치 */
	protected int lengthCompensation;
	/** 일련번호 */
	protected long seqNo;
	/** 요구일자 */
	private String requestDate;

	public KftcEFT(Activity meta) {
		super(meta);
		lengthHeader = false;
		dataOffset = 40;
		useRemoteName = false;
	}

	@Override
	protected void initialize(Object... args) throws IGateException {
		// The packet mode is read before super.initialize runs. Offset, length and compensation
		// are read only in L mode and default to 0, 4 and 0.
		lengthHeader = 'L' == ((AbstractConnector) adapterParameter.getSession().getConnector()).getProperty("packet.mode", Character.toString('S')).charAt(0);
		if (lengthHeader) {
			lengthOffset = ((AbstractConnector) adapterParameter.getSession().getConnector()).getProperty("packet.header.offset", 0);
			lengthLength = ((AbstractConnector) adapterParameter.getSession().getConnector()).getProperty("packet.header.length", 4);
			lengthCompensation = ((AbstractConnector) adapterParameter.getSession().getConnector()).getProperty("packet.header.compensation", 0);
		}

		super.initialize(args);

		// Continuation mode is forced off after the parent's initialization, overriding whatever
		// the parent set.
		continueMode = false;
	}

	@Override
	protected void sendNormalData() throws IGateException {
		// Restarting the counter makes the first block of each send carry sequence number 1.
		seqNo = 0;

		super.sendNormalData();
	}

	@Override
	protected boolean openFileRecv(Record recv) throws IGateException {
		// 요청일자 저장
		requestDate = recv.getFieldValue("HEAD\\" + FIELD_BUSINESS).toString().substring(6);

		return super.openFileRecv(recv);
	}

	@Override
	protected String getFileCode(String fileName) {
		// The file code is characters 8 to 11 of the name, so file names need at least 12
		// characters.
		return fileName.substring(8, 12);
	}

	@Override
	protected int getByteBufferSize() {
		// Blocks are dataOffset bytes smaller than the parent's size, which leaves room for the
		// header placed in front of each block.
		return super.getByteBufferSize() - dataOffset;
	}

	@Override
	protected void readDataToBuffer(byte[] sendBuffer, long writedLength, ByteBuffer byteBuffer) throws IGateException {
		int receiveLength;

		if (lengthHeader) {
			// In length-header mode a whole packet is read and replaces the buffer passed in. Its
			// body length is the ten ASCII digits at bytes 25 to 34, so 0000001024 means 1024
			// bytes after the 40-byte header.
			sendBuffer = (byte[]) readPacket(getReadTimeout()).getResponseData();

			receiveLength = Integer.parseInt(new String(sendBuffer, 25, 10, StandardCharsets.US_ASCII));
		} else {
			// In raw mode the header is read first, then as many bytes as its length field
			// declares. The count actually returned is what gets copied.
			readRawData(sendBuffer, 0, dataOffset);
			receiveLength = readRawData(sendBuffer, dataOffset, Integer.parseInt(new String(sendBuffer, 25, 10, StandardCharsets.US_ASCII)));
		}

		// The buffer is refilled from position 0 and flipped, so the caller reads exactly the
		// received body.
		byteBuffer.clear();
		byteBuffer.put(sendBuffer, dataOffset, receiveLength);
		byteBuffer.flip();
	}

	@Override
	protected void writeDataToSocket(byte[] sendBuffer, ByteBuffer byteBuffer) throws IGateException {
		// After the caller's flip, the limit is the number of body bytes to send.
		int length = byteBuffer.limit();

		if (lengthHeader) {
			// writePacket sends the whole array, so the buffer is resized to exactly header plus
			// body. Raw mode writes only that many bytes and can keep a larger buffer.
			if (dataOffset + length != sendBuffer.length) {
				sendBuffer = new byte[dataOffset + length];
			}
		}

		Record record = createRecord(null);

		setMessageCode(record, "SND");
		// The block after which the file offset reaches the file length is marked END, and earlier
		// blocks are marked NXT.
		setResponse(record, fileRepository.getFileOffset() < fileRepository.getFileLength() ? "NXT" : "END");
		// The pre-incremented sequence number and the block length, ten digits each. For example,
		// the third block of 4096 bytes gives 00000000030000004096.
		record.setFieldValue("HEAD\\" + FIELD_BUSINESS, String.format("%010d", ++seqNo) + String.format("%010d", length));

		MessageConverter converter = MessageBeans.SINGLETON.createFileProtocolConverter(adapter, null);
		converter.compose(record, logger);

		// Only the first dataOffset bytes of the composed header are used, and the body follows
		// directly after them.
		System.arraycopy((byte[]) converter.getComposeValue(), 0, sendBuffer, 0, dataOffset);

		byteBuffer.get(sendBuffer, dataOffset, length);

		if (lengthHeader) {
			writePacket(sendBuffer);
		} else {
			writeRawData(sendBuffer, 0, dataOffset + length);
		}
	}

	@Override
	protected Record create003(String organization) throws IGateException {
		Record fileRecord = createRecord("003");

		setHeader(fileRecord, "003", null);

		// The organization code defaults to three spaces and the extract peer to 099.
		fileRecord.setFieldValue("HEAD\\" + FIELD_BUSINESS, adapter.getProperty("file.organization", "   ") + // EZ_ORGANIZATION_CODE
				adapter.getProperty("file.extract.peer", "099")); // EZ_EXTRACT_PEER

		if (sending) {
			setFileTransferCode(fileRecord, "SD");
			setFileName(fileRecord, "");
		} else {
			// A receive request covers the whole of fileDate, from 0000 to 2359, and uses
			// extractMode as its transfer code.
			setFileTransferCode(fileRecord, "RD");
			setTransferCode(fileRecord, extractMode);
			fileRecord.setFieldValue("BODY\\StartTime", fileDate + "0000");
			fileRecord.setFieldValue("BODY\\EndTime", fileDate + "2359");
		}

		return fileRecord;
	}

	@Override
	protected Record create100() throws IGateException {
		Record fileRecord = createRecord("100");

		setHeader(fileRecord, "100", null);

		// The first eight characters of the file name follow the organization code and peer.
		fileRecord.setFieldValue("HEAD\\" + FIELD_BUSINESS, adapter.getProperty("file.organization", "   ") + // EZ_ORGANIZATION_CODE
				adapter.getProperty("file.extract.peer", "099") + // EZ_EXTRACT_PEER
				fileName.substring(0, 8));

		setFileName(fileRecord, fileName);
		setFileSize(fileRecord, fileRepository.getFileLength());
		// NXT announces more files only in many-file mode while fileSends still holds entries.
		fileRecord.setFieldValue("BODY\\Continuation", manyMode && !fileSends.isEmpty() ? "NXT" : "END");

		return fileRecord;
	}

	@Override
	protected Record create110(String responseCode, long fileSize, Record recv) throws IGateException {
		// The received record is reused as the reply, with its header rewritten to 110 and the
		// given response code. requestDate must already be stored by openFileRecv; otherwise the
		// text null is appended.
		setHeader(recv, "110", responseCode);

		recv.setFieldValue("HEAD\\" + FIELD_BUSINESS, adapter.getProperty("file.organization", "   ") + // EZ_ORGANIZATION_CODE
				adapter.getProperty("file.extract.peer", "099") + // EZ_EXTRACT_PEER
				requestDate); // 요구일자

		return recv;
	}

	@Override
	protected Record create130() throws IGateException {
		// Keeps the parent's 130 record and replaces only its business header.
		Record fileRecord = super.create130();

		fileRecord.setFieldValue("HEAD\\" + FIELD_BUSINESS, adapter.getProperty("file.organization", "   ") + // EZ_ORGANIZATION_CODE
				adapter.getProperty("file.extract.peer", "099") + // EZ_EXTRACT_PEER
				requestDate); // 요구일자

		return fileRecord;
	}

	@Override
	protected Record create007() throws IGateException {
		// Keeps the parent's 007 record and replaces only its business header, here without a
		// request date.
		Record fileRecord = super.create007();

		fileRecord.setFieldValue("HEAD\\" + FIELD_BUSINESS, adapter.getProperty("file.organization", "   ") + // EZ_ORGANIZATION_CODE
				adapter.getProperty("file.extract.peer", "099")); // EZ_EXTRACT_PEER

		return fileRecord;
	}
}
