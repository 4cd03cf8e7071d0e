/*
 * Adds no behaviour of its own: every operation is inherited from KdbOnLendingAuth, which is built
 * from the same Activity metadata.
 */
package com.quaredex.igate.activity.adapter.file.kexim;

import com.quaredex.igate.activity.adapter.file.kdb.KdbOnLendingAuth;
import com.quaredex.igate.repository.meta.Activity;

public class KeximOnLendingAuth extends KdbOnLendingAuth {

	public KeximOnLendingAuth(Activity meta) {
		super(meta);
	}

}
