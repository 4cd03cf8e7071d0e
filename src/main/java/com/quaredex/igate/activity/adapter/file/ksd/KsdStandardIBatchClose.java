/*
 * Sends a transfer-end request (message 0800, process 040) with sequence 0 and no data, waits for
 * the matching 0810/040 reply, and clears the connection's open flag only when the reply code is
 * 00; any other code leaves it unchanged.
 */
package com.quaredex.igate.activity.adapter.file.ksd;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;

/**
 * KSD 일괄전송 전송 종료 요청
 **/
public class KsdStandardIBatchClose
extends KsdStandardIBatch
{
	public KsdStandardIBatchClose(Activity meta) {
		super(meta);
	}

	@Override
	protected boolean open()
	throws IGateException
	{
		/*--------------------------------
			전송 종료 요청 (0800/040)
				응답 00 이면 개시 상태 해제
		--------------------------------*/
		Record response = sendMessage(
				createHeader("0800", "040", null, 0, 0),
				readed ->	defaultPredicate.test(readed)
						&&	"0810".equals(getMessageCode(readed))
						&&	"040".equals(getProcessCode(readed))
			);
		if ("00".equals(getResponse(response))) {
			// With the flag FALSE, the inherited sending open() sends a ready request 0800/002
			// before its next transfer.
			writeSocket.setProperty(PRPT_OPEN, Boolean.FALSE);
		}
		return false;
	}
}
