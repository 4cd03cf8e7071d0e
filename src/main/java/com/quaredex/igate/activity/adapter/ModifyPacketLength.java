/*
 * Writes a length field into a packet buffer using the adapter's charset and endianness. args[7]
 * selects between prepending a new length field and overwriting one in place at the offset in
 * args[6].
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.util.PacketUtils;

public class ModifyPacketLength extends AbstractActivity {
	public ModifyPacketLength(Activity meta) {
		super(meta);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws Exception {
		boolean isAdd = (boolean) args[7];

		// args[3] supplies the encoding as its first character, args[4] the field length and
		// args[5] the compensation value; the add branch stores the buffer returned by
		// PacketUtils.addLength in args[0].
		if (isAdd) {
			byte[] buffer = (byte[]) args[1];
			Adapter adapter = (Adapter) args[2];
			char encode = ((String) args[3]).charAt(0);
			int len = ((Number) args[4]).intValue();
			int compensation = ((Number) args[5]).intValue();

			args[0] = PacketUtils.addLength(adapter.getCharset(), adapter.getEndian(), encode, len, compensation, buffer);
		} else {
			byte[] buffer = (byte[]) args[1];
			Adapter adapter = (Adapter) args[2];
			char encode = ((String) args[3]).charAt(0);
			int len = ((Number) args[4]).intValue();
			int compensation = ((Number) args[5]).intValue();
			int offset = ((Number) args[6]).intValue();

			// The replace branch changes the given buffer in place and returns that same array in
			// args[0].
			PacketUtils.replaceLength(adapter.getCharset(), adapter.getEndian(), encode, len, compensation, buffer, offset);

			args[0] = buffer;
		}
		
		return 0;
	}
}
