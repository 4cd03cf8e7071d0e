package com.quaredex.igate.activity.adapter.file.kdb;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.file.FileProtocolMessageConverter;
import com.quaredex.igate.repository.meta.Activity;

/**
 * KDB 온렌딩 사용자인증서비스 - 파일어댑터
 */
public class KdbOnLendingAuth extends KdbOnlending {

	/**
	 * 생성자
	 *
	 * @param meta 액티비티 메타
	 */
	public KdbOnLendingAuth(Activity meta) {
		super(meta);
	}
	/**
	 * 인증 전문을 송신하고 응답을 수신한다.
	 *
	 * @return 항상 false
	 * @throws IGateException 전문 송수신 중 에러가 발생할 경우
	 */
	@Override
	protected boolean open() throws IGateException {
		// Builds the auth record through a file protocol converter created for this adapter, with
		// no extra options passed.
		FileProtocolMessageConverter converter = (FileProtocolMessageConverter)MessageBeans.SINGLETON.createFileProtocolConverter(adapter, null);

		Record record = converter.createRecord(adapter.getProperty("file.message.record.AUTH", (String)null), 'v');
		setOrganizationCode(record, adapter.getProperty("file.organization", (String)null));

		// 인증 전문 전송
		writeRetry = 0;
		// The retry counter is reset just before this send, so the auth message always starts with
		// a fresh retry count.
		writePacket(composeMessage(record));

		// 응답
		readPacket(0L < adapterParameter.getServiceTimeout() ? adapterParameter.getServiceTimeout() : getReadTimeout());

		// Always returns false after the reply has been read; only a failed send or read surfaces,
		// as an exception.
		return false;
	}
	
}
