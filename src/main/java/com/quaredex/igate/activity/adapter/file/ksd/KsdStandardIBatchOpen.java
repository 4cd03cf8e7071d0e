/*
 * Sends a transfer-start request (0800/001) with sequence 0 and no data, waits for the matching
 * 0810/001 reply, and sets the connection's open flag on a 00 reply; other codes leave the flag as
 * it was.
 */
package com.quaredex.igate.activity.adapter.file.ksd;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;

/**
 * KSD 일괄전송 전송 개시 요청
 **/
public class KsdStandardIBatchOpen
extends KsdStandardIBatch
{
	public KsdStandardIBatchOpen(Activity meta) {
		super(meta);
	}

	@Override
	protected boolean open()
	throws IGateException
	{
		/*--------------------------------
			전송 개시 요청 (0800/001)
				응답 00 이면 개시 상태 설정
		--------------------------------*/
		Record response = sendMessage(
				createHeader("0800", "001", null, 0, 0),
				readed ->	defaultPredicate.test(readed)
						&&	"0810".equals(getMessageCode(readed))
						&&	"001".equals(getProcessCode(readed))
			);
		if ("00".equals(getResponse(response))) {
			// With the flag TRUE, the inherited sending open() skips its ready request 0800/002
			// and goes straight to activateSend().
			writeSocket.setProperty(PRPT_OPEN, Boolean.TRUE);
		}
		return false;
	}
}
