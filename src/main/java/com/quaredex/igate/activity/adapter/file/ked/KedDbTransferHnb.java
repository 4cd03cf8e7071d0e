package com.quaredex.igate.activity.adapter.file.ked;

import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.file.IFileConverter;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.util.NIOUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 신용정보(개인) - 일괄채무자변경(전출)(하나저축은행) - 파일어댑터
 */
public class KedDbTransferHnb extends KedDbTransfer {

	/**
	 * 생성자
	 *
	 * @param meta 액티비티 메타
	 */
	public KedDbTransferHnb(Activity meta) {
		super(meta);
	}

	/**
	 * 파일어댑터 속성을 초기화한다.
	 *
	 * @param parameters 파라미터 목록
	 * @throws IGateException 파일어댑터 초기화 중 에러가 발생한 경우
	 */
	@Override
	protected void initialize(Object... parameters) throws IGateException {

		// 부모 객체 초기화
		super.initialize(parameters);

		// 계속 전송 여부
		continueMode = false;
	}

	/**
	 * 파일 수신 준비를 한다.
	 *
	 * @param message 전송 전문
	 * @throws IGateException 파일 수신 준비 중 에러가 발생한 경우
	 */
	@Override
	protected boolean openFileRecv(Record message) throws IGateException {

		// The parent's return value is ignored, so this method always returns true.
		super.openFileRecv(message);

		// 파일 쓰기 처리
		if (null != fileRepository) {

			// KEDCB로부터 0320(Header) 대기
			message = readMessage(readed -> defaultPredicate.test(readed) && "0320".equals(getMessageCode(readed)) && 0 == getBlockNo(readed));

			// 헤더 데이터 복사
			copyDataToBuffer(message, IFileConverter.LineType.Header, dataBuffer);

			// 파일에 쓰기
			try {

				NIOUtils.writeFully(fileChannel, dataBuffer);
				// The saved offset moves past the header, so restart offsets count it.
				fileRepository.setFileOffset(fileChannel.position());
			}
			catch (IOException ioe) {

				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { fileRepository.getFilePath(), ioe.toString() });
			}

			// 0320(Header) 수신 응답
			writeMessage(create0320("0330", 0, 0, (byte[])getData(message)));
		}

		return true;
	}

	/**
	 * 수신된 전문이 파일 전송의 종료 전문인지 판단한다.
	 *
	 * @param message 전송 전문
	 * @return 종료 전문이면 true, 그렇지 않으면 false
	 * @throws IGateException 종료 여부 판별 중 에러가 발생한 경우
	 */
	@Override
	protected boolean isCloseRecv(Record message) throws IGateException {
		// With a file open, the transfer ends only on the block 9999 trailer, not on the parent's
		// close condition.
		return null == fileRepository ? super.isCloseRecv(message) : "0320".equals(getMessageCode(message)) && 9999 == getBlockNo(message);
	}

	/**
	 * 파일 수신 종료를 한다.
	 *
	 * @throws IGateException 파일 수신 종료 중 에러가 발생한 경우
	 */
	@Override
	protected boolean closeFileRecv() throws IGateException {

		// 파일 쓰기 처리
		if (null != fileRepository) {

			// KEDCB로부터 0320(Trailer) 대기
			Record message = readMessage(readed -> defaultPredicate.test(readed) && "0320".equals(getMessageCode(readed)) && 9999 == getBlockNo(readed));

			// 트레일러 데이터 복사
			copyDataToBuffer(message, IFileConverter.LineType.Trailer, dataBuffer);

			// 파일에 쓰기
			try {

				NIOUtils.writeFully(fileChannel, dataBuffer);
				// The trailer is written before the channel is closed and the offset updated;
				// reversing this order would lose the trailer.
				fileRepository.setFileOffset(fileChannel.position());
			}
			catch (IOException ioe) {

				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { fileRepository.getFilePath(), ioe.toString() });
			}

			// 파일 닫기
			closeFileChannel(null);

			// 파일오프셋 수정
			fileUtils.updateOffset(fileRepository);

			// 0320(Trailer) 수신 응답
			writeMessage(create0320("0330", 9999, 999, (byte[])getData(message)));
		}

		return super.closeFileRecv();
	}

	/**
	 * 전문의 데이터를 복사한다.
	 *
	 * @param message 전송 전문
	 * @param lineType 라인 구분
	 * @param dataBuffer 데이터 버퍼
	 * @throws IGateException 전문의 데이터를 복사 중 에러가 발생한 경우
	 */
	protected void copyDataToBuffer(Record message, IFileConverter.LineType lineType, ByteBuffer dataBuffer) throws IGateException {

		dataBuffer.clear();

		// Only Body copies any data. Header and Trailer leave the buffer empty after the flip, so
		// nothing is written for them.
		switch (lineType) {
		case Body:

			if (0 >= recordLength) { // 레코드 길이 지정되지 않음

				dataBuffer.put((byte[])getData(message));
			}
			else {

				// Copies DataSize times recordLength bytes. Example: 3 records of 100 bytes copies
				// 300 bytes; this throws if the data is shorter.
				dataBuffer.put((byte[])getData(message), 0, getDataSize(message) * recordLength);
			}
			break;
		}

		dataBuffer.flip();
	}

	/**
	 * 데이터를 버퍼에 복사한다.
	 *
	 * @param dataBuffer 데이터 버퍼
	 * @param lineType 라인 구분
	 * @return 복사한 라인 수
	 * @throws IOException 대상 파일채널에 대한 읽기 처리시 예외가 발생한 경우
	 */
	protected int copyFileToBuffer(IFileConverter.LineType lineType, ByteBuffer dataBuffer) throws IOException {

		switch (lineType) {
		case Header:

			dataBuffer.position(0);
			// Header and trailer are 9 bytes: one letter plus fileDate. This assumes fileDate is 8
			// characters, or put overflows the buffer.
			dataBuffer.limit(9);

			String headTail = "H" + fileDate;
			dataBuffer.put(headTail.getBytes(StandardCharsets.ISO_8859_1));

			dataBuffer.flip();

			return 1;

		case Trailer:

			dataBuffer.position(0);
			dataBuffer.limit(9);

			headTail = "T" + fileDate;
			dataBuffer.put(headTail.getBytes(StandardCharsets.ISO_8859_1));

			dataBuffer.flip();

			return 1;

		case Body:

			long offset = fileChannel.position();
			long limit = offset + dataBuffer.limit();
			long capacity = fileRepository.getFileLength();
			int readed = 0;

			// Counts whole records until the buffer limit or the end of the file is reached. A
			// record that straddles either edge is still counted, so the read below can go past
			// it.
			while (offset < limit && offset < capacity) {

				offset += recordLength;
				readed++;
			}

			// 데이터 읽기
			dataBuffer.position(0);
			dataBuffer.limit(recordLength * readed);
			NIOUtils.readFully(fileChannel, dataBuffer);

			dataBuffer.flip();

			return readed;
		}

		return 0;
	}

	/**
	 * 파일 전송을 시작한다.
	 *
	 * @throws IGateException 파일 전송 시작 중 에러가 발생한 경우
	 */
	@Override
	protected boolean openFileSend() throws IGateException {

		if (!super.openFileSend()) {

			return false;
		}

		// 파일 읽어 전송하기
		if (null != fileRepository) {

			try {

				// Rewinds the channel before sending; the header itself is built from fileDate,
				// not read from the file.
				fileChannel.position(0);
				copyFileToBuffer(IFileConverter.LineType.Header, dataBuffer); // buffer to buffer
			}
			catch (IOException ioe) {

				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { fileRepository.getFilePath(), ioe.toString() });
			}

			// KEDCB에 0320(Header) 전송
			byte[] data = new byte[dataBuffer.limit()];
			dataBuffer.get(data);
			sendMessage(create0320("0320", 0, 0, data), readed -> defaultPredicate.test(readed) && "0330".equals(getMessageCode(readed)) && 0 == getBlockNo(readed));

			// 파일오프셋 이동
			fileRepository.setFileOffset(0L);

			// 블럭/시퀀스 번호 초기화
			blockNo = 1;
			seqNo = 1;
		}

		return true;
	}

	/**
	 * 파일 전송을 종료한다.
	 *
	 * @throws IGateException 파일 전송 종료 중 에러가 발생한 경우
	 */
	@Override
	protected boolean closeFileSend() throws IGateException {

		if (null != fileRepository) {

			try {

				copyFileToBuffer(IFileConverter.LineType.Trailer, dataBuffer); // buffer to buffer
				// The offset is taken from the channel position, because building the trailer does
				// not read the file.
				fileRepository.setFileOffset(fileChannel.position());
			}
			catch (IOException ioe) {

				throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { fileRepository.getFilePath(), ioe.toString() });
			}

			// KEDCB에 0320(Trailer) 전송
			byte[] data = new byte[dataBuffer.limit()];
			dataBuffer.get(data);
			sendMessage(create0320("0320", 9999, 999, data), readed -> defaultPredicate.test(readed) && "0330".equals(getMessageCode(readed)) && 9999 == getBlockNo(readed));
		}

		return super.closeFileSend();
	}
}
