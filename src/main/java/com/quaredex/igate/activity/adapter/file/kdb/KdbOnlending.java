package com.quaredex.igate.activity.adapter.file.kdb;

import com.quaredex.igate.activity.adapter.file.AbstractFileProtocol;
import com.quaredex.igate.activity.adapter.file.kftc.Kftc0600;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.imanager.password.Password;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * KDB 온렌딩 - 파일어댑터
 */
public class KdbOnlending extends Kftc0600 {

	/**
	 * 생성자
	 *
	 * @param meta 액티비티 메타
	 */
	public KdbOnlending(Activity meta) {
		super(meta);

		// Data starts 50 bytes into each packet, and the response codes are fixed to 220 and 960
		// for this counterpart.
		dataOffset = 50;
		responseTransferred = "220";
		responseInterface = "960";
	}

	/**
	 * 어댑터를 초기화한다.
	 *
	 * @param parameters 파라미터 목록
	 * @throws IGateException 어댑터 초기화 중 에러가 발생한 경우
	 */
	@Override
	protected void initialize(Object... parameters) throws IGateException {

		// Parent initialization runs first, so the fitting flag set below is not overwritten by
		// it.
		super.initialize(parameters);

		// 패킷 길이 맞춤 사용 안 함
		fittingPacketLength = false;
	}

	/**
	 * 메시지가 데이터 패킷인지 판단한다.<br/>
	 * 레코드 모드가 아니면 LRC 확인을 통해 데이터패킷 여부를 판단한다.
	 *
	 * @param record 전문 레코드
	 * @return 데이터 패킷일 경우 true, 아닐 경우 false
	 * @throws IGateException 데이터 패킷 판단 중 에러가 발생한 경우
	 */
	@Override
	protected boolean isDataPacket(Record record) throws IGateException {

		if (!super.isDataPacket(record)) {
			return false;
		}

		// Outside record mode, the DataSize field carries an LRC rather than a length, so the
		// packet counts as data only when the LRC of its data matches.
		return recordMode ? true : calculateLRC((byte[])getData(record)).equals(getField(record, AbstractFileProtocol.FieldCode.DataSize));
	}

	/**
	 * 레코드에서 데이터 길이를 구한다.
	 *
	 * @param record 전문 레코드
	 * @return 데이터 길이
	 */
	@Override
	protected int getDataSize(Record record) {
		// Expects DataSize to hold a decimal count, possibly space padded, as written in record
		// mode; a non-numeric value throws NumberFormatException.
		return Integer.parseInt(((String)getField(record, AbstractFileProtocol.FieldCode.DataSize)).trim());
	}

	/**
	 * 파일 암호화에 필요한 암호를 구한다.
	 *
	 * @param current 현재 값
	 * @return 암호
	 */
	@Override
	protected String encryption(long current) {

		return Password.decrypt(adapter.getProperty("file.password", (String)null));
	}

	/**
	 * 파일 복호화에 필요한 암호를 구한다.
	 *
	 * @param record 전문 레코드
	 * @return 암호
	 */
	@Override
	protected String decryption(Record record) {
		return getPassword(record);
	}

	/**
	 * 파일 암호화에 필요한 키를 구한다.<br/>
	 * 지원하지 않으므로 예외를 던진다.
	 *
	 * @param organizationCode 기관코드
	 * @param authenticationId 인증아이디
	 * @param logicalDate 전송일자
	 * @return 키
	 */
	@Override
	protected char[] getKey(String organizationCode, String authenticationId, String logicalDate) {
		// This adapter does not build per-organization keys; encryption and decryption use
		// passwords instead.
		throw new UnsupportedOperationException();
	}

	/**
	 * 파일명에서 파일구분코드를 구한다.
	 *
	 * @param fileName 파일명
	 * @return 파일구분코드
	 */
	@Override
	protected String getFileCode(String fileName) {
		// Drops the first four characters of the name; a name shorter than four characters throws.
		return fileName.substring(4); // 파일명 앞 4자리 제외
	}

	/**
	 * 메시지가 헬스체크 전문인지 판단한다.
	 *
	 * @param request 요청 전문
	 * @return 헬스체크 전문일 경우 true, 아닐 경우 false
	 * @throws IGateException 헬스체크 전송 중 예외가 발생한 경우
	 */
	@Override
	protected boolean doHealthCheck(Object request) throws IGateException {

		// 27 byte = 24 byte(message header) 3 byte 'REQ'
		if (request instanceof byte[] && 27 == ((byte[])request).length && "REQ".equals(new String((byte[])request, 24, 3, StandardCharsets.US_ASCII))) {

			((byte[])request)[26] = 'P'; // REQ -> REP
			// The request array has already been changed from REQ to REP in place, so the same
			// buffer is echoed back as the reply.
			writePacket(request);
			return true;
		}

		return false;
	}

	/**
	 * 파일블럭에서 데이터전문 건수를 구한다.<br/>
	 * 레코드 모드가 아니면 파일명을 담는 첫 전문 1건을 더한다.
	 *
	 * @param fileSize 파일 사이즈
	 * @return 데이터전문 건수
	 */
	@Override
	protected int calculateSequenceCount(long fileSize) {
		// Outside record mode, one extra message is counted for the leading packet that carries
		// only the file name.
		return recordMode ? super.calculateSequenceCount(fileSize) : super.calculateSequenceCount(fileSize) + 1;
	}

	/**
	 * 파일채널에서 현재 전문에 대응되는 오프셋을 구한다.
	 *
	 * @param fileRecord 현재 전문에 대응되는 파일채널 레코드번호
	 * @return 파일채널 오프셋
	 */
	@Override
	protected long calculateFileOffset(int fileRecord) {

		// Outside record mode, every record except the very first of block 1 shifts back by one,
		// because the first message holds the file name, not file data. Example: block 2, record 5
		// reads file record 4.
		return super.calculateFileOffset(recordMode || (1 == blockNo && 1 == fileRecord) ? fileRecord : fileRecord - 1);
	}

	/**
	 * 전문의 데이터를 복사한다.
	 *
	 * @param record 전문 레코드
	 * @param dataBuffer 데이터 버퍼
	 * @throws IGateException 전문의 데이터를 복사 중 에러가 발생한 경우
	 */
	@Override
	protected void copyDataToBuffer(Record record, ByteBuffer dataBuffer) throws IGateException {

		if (recordMode) {

			super.copyDataToBuffer(record, dataBuffer);
		}
		else {

			dataBuffer.clear();
			// Data is copied unless this is the first packet of block 1; that packet leaves the
			// buffer empty after the flip.
			if (1 != blockNo || 1 != seqNo) { // 첫번째 전문 헤더부분 제외

				dataBuffer.put((byte[])getData(record));
			}
			dataBuffer.flip();
		}
	}

	/**
	 * 데이터를 버퍼에 복사한다.
	 *
	 * @param dataBuffer 데이터 버퍼
	 * @throws IOException 대상 파일채널에 대한 읽기 처리시 예외가 발생한 경우
	 */
	@Override
	protected void copyFileToBuffer(ByteBuffer dataBuffer) throws IOException {

		// 레코드 모드가 아니면 첫번째 전문에 파일명을 담는다
		if (recordMode || 1 != blockNo || 1 != seqNo) {

			super.copyFileToBuffer(dataBuffer);
		}
		else {

			dataBuffer.clear();

			// File Name
			dataBuffer.put(fileName.getBytes(adapter.getProperty("file.charset", "ms949")));

			dataBuffer.flip();
		}
	}

	/**
	 * 파일을 수신하기 위한 0630 전문을 생성한다.
	 *
	 * @param requestCode 수신요청코드
	 * @param responseCode 응답코드
	 * @param fileSize 파일 사이즈
	 * @return 파일수신요청 전문
	 * @throws IGateException 파일수신요청 전문 생성 중 에러가 발생한 경우
	 */
	@Override
	protected Record create0630(String requestCode, String responseCode, long fileSize) throws IGateException {

		Record record = createRecord(requestCode);

		setHeader(record, requestCode, responseCode);
		setFileName(record, fileName);
		setFileSize(record, fileSize);

		return record;
	}

	/**
	 * 데이터 전문을 생성한다.
	 *
	 * @param messageCode 메시지코드
	 * @param blockNumber 파일블럭 번호
	 * @param sequenceNumber 파일블럭 시퀀스번호
	 * @param data 버퍼 데이터
	 * @return 데이터 전문 레코드
	 * @throws IGateException 데이터 전문 생성 중 에러가 발생한 경우
	 */
	@Override
	protected Record create0320(String messageCode, int blockNumber, int sequenceNumber, byte[] data) throws IGateException {

		Record record = createRecord("0320");

		setHeader(record, messageCode, null);
		setBlockNo(record, blockNumber);
		setSequenceNo(record, sequenceNumber);
		if(recordMode) {

			// Record mode sends the data length as four zero-padded digits, e.g. 37 bytes gives
			// "0037".
			setDataSize(record, String.format("%04d", data.length));
		}
		else {

			// Outside record mode, the DataSize field carries the LRC string instead of a length.
			setDataSize(record, calculateLRC(data));
		}
		setData(record, data);

		return record;
	}

	/**
 	* LRC 계산
 	* @param buffer 데이터
 	* @return 2자리 16진수 문자와 공백 2자리
 	*/
	protected String calculateLRC(byte[] buffer) {
		int data = 0;

		for (byte b : buffer) {
			// XOR of all bytes, then bit 5 is forced on. Example: bytes 0x41 and 0x43 give 0x02,
			// which becomes 0x22 and is rendered "22" plus two spaces.
			data ^= b;
		}
		data |= 0x20;

		// convert hex code to ascii
		int high  = ((data >> 4) & 0x0F);
		int low   = (data & 0x0F);

		// The result is always 4 characters: two uppercase hex digits and two spaces, matching the
		// width of the DataSize field.
		StringBuffer lrc = new StringBuffer(4).append((char)(high < 10 ? '0' + high : 'A' + high - 10)).append((char)(low < 10 ? '0' + low : 'A' + low - 10)).append(' ').append(' ');
		return lrc.toString();
	}
}
