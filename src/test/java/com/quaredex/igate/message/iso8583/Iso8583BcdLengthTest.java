/*
 * Composes an ISO 8583 record holding an MTI and element 2 with BcdConverter, which sets both the
 * length-prefix and numeric encodings to BCD, checks the exact bytes, then parses them back and
 * compares the PAN. An IGateInstance singleton of type 'T' is installed by reflection first.
 */
package com.quaredex.igate.message.iso8583;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.Record;

import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.Test;

/**
 * An LLVAR numeric element with a packed BCD length and body.
 */
class Iso8583BcdLengthTest {

	static class BcdConverter extends Iso8583MessageConverter {
		BcdConverter(Adapter adapter, byte[] buffer) {
			// A null buffer is used for composing, so the length passed on is 0.
			super(adapter, buffer, 0, null != buffer ? buffer.length : 0);
			// Assigned after super() returns, so BCD replaces whatever encodings the parent
			// constructor set.
			encodingLength = ENCODING_BCD;
			encodingNumber = ENCODING_BCD;
		}
	}

	static Field field(String id, String index, int length) {
		Field field = new Field();
		field.setFieldId(id);
		field.setFieldIndex(index);
		field.setFieldType('T');
		field.setFieldLength(length);
		return field;
	}

	@Test
	void composesAndParsesABcdLengthField() throws Exception {
		Instance instance = new Instance();
		instance.setInstanceType('T');
		IGateInstance iGateInstance = new IGateInstance();
		java.lang.reflect.Field f = IGateInstance.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(iGateInstance, instance);
		f = IGateInstance.class.getDeclaredField("SINGLETON");
		f.setAccessible(true);
		f.set(null, iGateInstance);

		Record meta = new Record("ISOREC");
		// MTI has no index and is written ahead of the bitmap; PAN is element 2 with a maximum
		// length of 19.
		meta.setFields(List.of(field("MTI", null, 4), field("PAN", "2", 19)));
		Adapter adapter = new Adapter();
		adapter.setCharset("US-ASCII");

		RecordImpl record = new RecordImpl(meta);
		record.setFieldValue("MTI", "0200");
		record.setFieldValue("PAN", "1234567");
		BcdConverter composer = new BcdConverter(adapter, null);
		composer.compose(record, LogFactory.getLog(getClass()));
		byte[] data = (byte[]) composer.getComposeValue();
		// MTI, hex bitmap with element 2, length 07 and the seven digits, both packed
		assertEquals(Hex.encodeHexString("02004000000000000000".getBytes()) + "07" + "01234567", Hex.encodeHexString(data));

		RecordImpl parsed = new RecordImpl(meta);
		new BcdConverter(adapter, data).parse(parsed, LogFactory.getLog(getClass()));
		// Seven digits are packed into four bytes, 01 23 45 67, with a leading zero nibble;
		// parsing with length 07 drops that pad and gives back 1234567.
		assertEquals("1234567", parsed.getFieldValue("PAN"));
	}
}
