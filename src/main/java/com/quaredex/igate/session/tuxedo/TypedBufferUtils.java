/*
 * Renders a jatmi typed buffer as text for logs. A CARRAY becomes a hex dump, and an FML buffer
 * becomes one name=value line per field, with nested FML indented one space per level. Any other
 * buffer shows just its type name.
 */
package com.quaredex.igate.session.tuxedo;

import com.quaredex.igate.util.ByteUtils;

import java.util.Iterator;
import java.util.Map;

import weblogic.wtc.jatmi.FML;
import weblogic.wtc.jatmi.Ferror;
import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.FmlKey;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;

public class TypedBufferUtils {
	public static String dump(TypedBuffer buffer, int length, String charset, FldTbl[] fldTbls) {
		if (null == buffer) {
			return "null";
		} else if (buffer instanceof TypedCArray) {
			byte[] buf = ((TypedCArray)buffer).carray;
			return ByteUtils.hexDump(buf, 0, length, charset);
		} else if (buffer instanceof FML) {
			try {
				StringBuffer sb = new StringBuffer();
				dump(sb, "", (FML)buffer, length, charset, fldTbls);
				// Each field line starts with a newline, so the first character is dropped. An FML
				// error is returned as text instead of thrown.
				return sb.length() >= 1 ? sb.substring(1) : "";
			} catch (Ferror e) {
				return e.toString() + ' ' + e.getMessage();
			}
		} else {
			return buffer.getType();
		}
	}

	protected static boolean dump(StringBuffer sb, String indent, FML buffer, int length,
		String charset, FldTbl[] fldTbls) throws Ferror {
		for (Iterator it = buffer.Fiterator(); it.hasNext();) {
			Map.Entry<FmlKey, Object> fmlEntry = (Map.Entry<FmlKey, Object>)it.next();
			String fieldName = null;
			int fieldId = fmlEntry.getKey().get_fldid();

			// The first table that knows the id names the field; otherwise the decimal id is
			// shown.
			if (null != fldTbls) {
				for (FldTbl fldTbl : fldTbls) {
					fieldName = fldTbl.Fldid_to_name(fieldId);

					if (null != fieldName)
						break;
				}
			}

			if (null == fieldName)
				fieldName = Integer.toString(fieldId);

			sb.append('\n').append(indent).append(fieldName).append('=');

			Object value = fmlEntry.getValue();

			if (false == value instanceof FML) {
				sb.append(value);

				// The limit is checked only after a scalar value is appended, and true stops every
				// enclosing level.
				if (sb.length() >= length)
					return true;
			} else if (dump(sb, indent + ' ', (FML)value, length, charset, fldTbls)) {
				return true;
			}
		}

		return false;
	}
}
