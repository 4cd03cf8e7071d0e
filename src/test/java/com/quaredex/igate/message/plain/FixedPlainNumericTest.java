package com.quaredex.igate.message.plain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.Record;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.Test;

/**
 * A fixed-length numeric field through the fixed plain converter.
 */
class FixedPlainNumericTest {

	@Test
	void composesAndParsesAFixedLengthNumeric() throws Exception {
		Instance instance = new Instance();
		instance.setInstanceType('T');
		IGateInstance iGateInstance = new IGateInstance();
		java.lang.reflect.Field f = IGateInstance.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(iGateInstance, instance);
		f = IGateInstance.class.getDeclaredField("SINGLETON");
		f.setAccessible(true);
		f.set(null, iGateInstance);

		Field amount = new Field();
		amount.setFieldId("AMT");
		amount.setFieldType('N');
		amount.setFieldLength(8);
		amount.setFieldScale(2);
		Record meta = new Record("NUMREC");
		meta.setFields(List.of(amount));
		Adapter adapter = new Adapter();
		adapter.setCharset("US-ASCII");

		RecordImpl record = new RecordImpl(meta);
		record.setFieldValue("AMT", new BigDecimal("-7.5"));
		FixedPlainMessageConverter composer = new FixedPlainMessageConverter(adapter, (byte[]) null);
		composer.compose(record, LogFactory.getLog(getClass()));
		byte[] data = (byte[]) composer.getComposeValue();
		assertEquals("-0007.50", new String(data, StandardCharsets.US_ASCII));

		RecordImpl parsed = new RecordImpl(meta);
		new FixedPlainMessageConverter(adapter, data).parse(parsed, LogFactory.getLog(getClass()));
		assertEquals("-7.5", parsed.getFieldValue("AMT").toString());
	}
}
