package com.quaredex.igate.activity.adapter.file.ked;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.util.PacketUtils;

/**
 * 신용정보(개인) - 일괄채무자변경(전출) - 파일어댑터
 */
public class KedDbTransfer extends KedCreditBureauBatch {

	/**
	 * 생성자
	 *
	 * @param meta 액티비티 메타
	 */
	public KedDbTransfer(Activity meta) {
		super(meta);

		// Data starts 35 bytes into each message for this interface.
		dataOffset = 35;
	}

	/**
	 * 파일을 종료한다.
	 *
	 * @throws IGateException 파일 종료 중 에러가 발생한 경우
	 */
	@Override
	protected void close() throws IGateException {

		// The file name is cleared before the closing exchange, so any 0720 built below has no
		// file name.
		fileName = null;
		if (sending) { // 파일 송신시

			// 0800 송신 후 KEDCB로부터 0810 또는 0820 대기
			sendMessage(create0720("0800", null), readed -> (defaultPredicate.test(readed) && ("0810".equals(getMessageCode(readed)) || "0820".equals(getMessageCode(readed)))));
		}
		else { // 파일 수신시

			// KEDCB로부터 0800 대기
			readMessage(readed -> defaultPredicate.test(readed) && "0800".equals(getMessageCode(readed)));

			// 0820 응답
			writeMessage(create0720("0820", "000"));
		}
	}

	/**
	 * 메시지를 생성한다.<br/>
	 * 데이터길이 값 변경한다.<br/>
	 *
	 * @param message 메시지 레코드
	 * @return 처리 후 메시지
	 * @throws IGateException 메시지 생성 중 에러가 발생한 경우
	 */
	@Override
	protected Object composeMessage(Record message) throws IGateException {

		byte[] messageBytes = (byte[])super.composeMessage(message);

		try {
			// 전문데이터길이를 'D' 타입(데이터부 길이)로 수정
			PacketUtils.replaceLength(adapter.getProperty("file.charset", "ms949"), adapter.getEndian(), 'D', 4/*전문길이 byte*/, 0/*오프셋*/, messageBytes, 0);
		}
		catch(RuntimeException | Error e) {
			throw e;
		}
		catch(Exception e) {
			// Checked exceptions are wrapped because the replacement can throw them, while
			// unchecked ones pass through unchanged.
			throw new RuntimeException(e);
		}

		return messageBytes;
	}

	/**
	 * 0320 전문을 생성한다.<br/>
	 * 0320 전문의 '데이터크기' 필드에 레코드 건수를 설정한다.
	 *
	 * @param code 메시지코드
	 * @param block 파일블럭 번호
	 * @param sequence 파일블럭 시퀀스번호
	 * @param buffer 0320 전문의 데이터부
	 * @return 0320 전문레코드
	 * @throws IGateException 레코드를 설정하던 중 에러가 발생한 경우
	 */
	@Override
	protected Record create0320(String code, int block, int sequence, byte[] buffer) throws IGateException {

		Record message = super.create0320(code, block, sequence, buffer);

		// Block 0 (header) and block 9999 (trailer) always report one record, whatever their byte
		// length.
		if(0 == block || 9999 == block) { // 첫번째 전문 또는 마지막 전문 : 데이터길이는 1건으로 처리한다.

			setDataSize(message, 1);
		}
		else {

			// Integer division drops any trailing partial record. A recordLength of 0 throws
			// ArithmeticException.
			setDataSize(message, buffer.length / recordLength);
		}

		return message;
	}

	/**
	 * 파일 데이터 길이에 대한 파일레코드 건수를 구한다.
	 *
	 * @param fileLength 파일 데이터 길이
	 * @return 파일레코드 건수
	 */
	@Override
	protected int calculateFileRecord(long fileLength) {
		// Counts only whole records; any remainder bytes are ignored.
		return (int)(fileLength / recordLength);
	}

	/**
	 * 파일레코드 건수에 대한 파일 데이터 길이를 구한다.
	 *
	 * @param fileRecord 파일레코드 건수
	 * @return 파일 데이터 길이
	 */
	@Override
	protected long calculateFileLength(long fileRecord) {
		return recordLength * fileRecord;
	}

	/**
	 * 파일 데이터 오프셋에 대한 파일레코드 오프셋를 구한다.
	 *
	 * @param fileOffset 파일 데이터 오프셋
	 * @return 파일레코드 오프셋
	 */
	@Override
	protected int calculateOffsetRecord(long fileOffset) {
		return (int)(fileOffset / recordLength);
	}

	/**
	 * 파일레코드 오프셋에 대한 파일 데이터 오프셋를 구한다.
	 *
	 * @param fileRecord 파일레코드 건수
	 * @return 파일 데이터 길이
	 */
	@Override
	protected long calculateOffsetLength(long fileRecord) {
		return recordLength * fileRecord;
	}
}
