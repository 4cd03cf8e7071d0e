/*
 * A Kftc0600 variant without the character-table cipher. The outgoing password is the
 * file.password property exactly as stored, the incoming password is read straight from the
 * record, and getKey is unsupported.
 */
package com.quaredex.igate.activity.adapter.file.kftc;

import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;

public class Kftc0600C extends Kftc0600 {

	public Kftc0600C(Activity meta) {
		super(meta);
	}

	@Override
	protected char[] getKey(String organization, String authentication, String dttm) {
		throw new UnsupportedOperationException("getKey");
	}

	@Override
	protected String encryption(long dttm) {
		return adapter.getProperty("file.password", (String) null);
	}

	@Override
	protected String decryption(Record data) {
		return getPassword(data);
	}

}
