/*
 * Renders a TuxBuffer as text for log dumps. A field buffer becomes one "name=value" line per
 * field element, a CARRAY buffer becomes a hex dump, any other type becomes its type string, and a
 * null buffer becomes "null".
 */
package com.quaredex.igate.session.tuxedo;

import com.quaredex.igate.util.ByteUtils;

import java.util.Enumeration;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCarrayBuffer;
import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.io.WebtFieldElementImpl;

public class TuxBufferUtils {

	/** tux buffer dump. */
	public static String dump(TuxBuffer buffer, int length, String charset, TuxFieldTable fieldTable) {
		if (null == buffer) {
			return "null";
		}

		switch (buffer.getBufferType()) {
		case 2: { // field buffer
			try {
				final StringBuffer out = new StringBuffer();
				for (WebtField webtField : buffer.getFields()) {
					final Enumeration<WebtFieldElement> enumeration = webtField.getFieldEnumeration();
					while (enumeration.hasMoreElements()) {
						final WebtFieldElement fieldEl = enumeration.nextElement();
						// Each field's name comes from the field table when one is given and knows
						// the key; otherwise the numeric key is used.
						String string = (null != fieldTable) ? fieldTable.getFieldName(webtField.getFieldKey()) : null;
						if (null == string)
							string = Integer.toString(webtField.getFieldKey());
						out.append('\n').append(string).append('=').append((null == fieldEl) ? "null" : ((WebtFieldElementImpl) fieldEl).getAsString(charset));
						// The limit counts characters and is checked after each append; break
						// leaves only the current field's loop, so each later field still adds one
						// element before the check stops it.
						if (out.length() >= length) {
							break;
						}
					}
				}
				// Drops the leading newline added before the first entry; a buffer with no
				// elements gives "".
				return (out.length() >= 1) ? out.substring(1) : "";
			}
			catch (WebtBufferException e) {
				// Buffer read errors are returned as the dump text instead of being thrown.
				return e.toString();
			}
		}
		case 4: { // carray buffer
			byte[] buf = ((TuxCarrayBuffer) buffer).getBytes();
			// The hex dump covers at most length bytes.
			return ByteUtils.hexDump(buf, 0, length, charset);
		}
		}
		return buffer.getBufferTypeString();
	}
}
