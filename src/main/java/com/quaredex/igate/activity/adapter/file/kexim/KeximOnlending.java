/*
 * Extends KdbOnlending only to answer health checks: a 28-byte packet ending in REQ is echoed back
 * as the reply, and any other data is left for normal message parsing.
 */
package com.quaredex.igate.activity.adapter.file.kexim;

import com.quaredex.igate.activity.adapter.file.kdb.KdbOnlending;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;

import java.nio.charset.StandardCharsets;

public class KeximOnlending extends KdbOnlending {

	public KeximOnlending(Activity meta) {
		super(meta);
	}

	@Override
	protected boolean doHealthCheck(Object data) throws IGateException {
		if (data instanceof byte[]) {
			if (28 == ((byte[]) data).length && "REQ".equals(new String((byte[]) data, 25, 3, StandardCharsets.US_ASCII))) {
				// 정상 처리 가능함
				((byte[]) data)[27] = 'P';
				writePacket(data);

				return true;
			}
		}

		return false;
	}
}
