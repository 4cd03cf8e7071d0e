package com.quaredex.igate.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Adapter;

import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each converter family, chosen by the adapter's converter.message, composes the ORDER sample
 * into its wire form, parses it back and rejects one malformed input.
 */
class ConverterTest {
	static final Log log = LogFactory.getLog(ConverterTest.class);

	@BeforeAll
	static void layout() throws Exception {
		Layout.order();
	}

	/** Composes the sample with the adapter's converter and gives its wire form. */
	static Object compose(Adapter adapter) throws Exception {
		RecordImpl order = Layout.sample();
		MessageConverter converter = MessageBeans.SINGLETON.createMessageConverter(adapter, null);
		converter.setPropertiedMeta(adapter, true);
		converter.compose(order, log);
		return converter.getComposeValue();
	}

	/** Parses the wire form into a new ORDER. */
	static Record parse(Adapter adapter, Object data) throws Exception {
		RecordImpl order = new RecordImpl(Layout.order());
		MessageConverter converter = MessageBeans.SINGLETON.createMessageConverter(adapter, data);
		converter.setPropertiedMeta(adapter, true);
		converter.parse(order, log);
		return order;
	}

	/** Parses the wire form as the request of a service whose request record is ORDER. */
	static Record parseService(Adapter adapter, Object data) throws Exception {
		return MessageBeans.SINGLETON.createMessageConverter(adapter, data).parseServiceRequest(Layout.service(), log);
	}

	static String code(Adapter adapter, Object data) {
		return assertThrows(IGateException.class, () -> parse(adapter, data)).code;
	}

	@Test
	void fixedPlain() throws Exception {
		Adapter adapter = Layout.adapter("converter.message", "com.quaredex.igate.message.plain.FixedPlainMessageConverter");
		byte[] data = (byte[]) compose(adapter);
		assertEquals("C7    02A1  0001.50B2  -020.25", new String(data, StandardCharsets.UTF_8));
		Layout.check(parse(adapter, data));
		assertEquals("EGCM0078", code(adapter, "C7    02A1  00001.50B2"));
		com.quaredex.igate.repository.meta.Field amount = Layout.records.get("ITEM").getFields().get(1);
		amount.setFieldType('P');
		try {
			assertEquals("C7    02A1  0001.50B2  -020.25", new String((byte[]) compose(adapter), StandardCharsets.UTF_8));
		} finally {
			amount.setFieldType('N');
		}
	}

	@Test
	void fixedPlainWithFixedSizeGroup() throws Exception {
		Adapter adapter = Layout.adapter("converter.message", "com.quaredex.igate.message.plain.FixedPlainMessageConverter");
		com.quaredex.igate.repository.meta.Field items = Layout.order().getFields().get(2);
		items.setFieldOptions("FixedSize=3");
		try {
			byte[] data = (byte[]) compose(adapter);
			assertEquals("C7    02A1  0001.50B2  -020.25" + " ".repeat(11), new String(data, StandardCharsets.UTF_8));
			Layout.check(parse(adapter, data));
		} finally {
			items.setFieldOptions(null);
		}
	}

	@Test
	void delimitedPlain() throws Exception {
		Adapter adapter = Layout.adapter("converter.message", "com.quaredex.igate.message.plain.DelimiterMessageConverter", "field.delimiter", "7c");
		byte[] data = (byte[]) compose(adapter);
		assertEquals("C7|02|A1|0001.50|B2|-020.25|", new String(data, StandardCharsets.UTF_8));
		Layout.check(parse(adapter, data));
		assertEquals("EGCM0073", code(adapter, "C7|2|A1|x|B2|-20.25"));
	}

	@Test
	void json() throws Exception {
		Adapter adapter = Layout.adapter("converter.message", "com.quaredex.igate.message.json.JsonMessageConverter");
		byte[] data = (byte[]) compose(adapter);
		assertEquals("{\"CUST\":\"C7\",\"CNT\":\"02\",\"ITEMS\":[{\"CODE\":\"A1\",\"AMT\":\"0001.50\"},{\"CODE\":\"B2\",\"AMT\":\"-020.25\"}]}",
				new String(data, StandardCharsets.UTF_8));
		Layout.check(parse(adapter, data));
		assertEquals("EGCM0073", code(adapter, "{\"CUST\":\"C7\",\"ITEMS\":[{\"AMT\":\"x\"}]}"));
	}

	@Test
	void xml() throws Exception {
		Adapter adapter = Layout.adapter("converter.message", "com.quaredex.igate.message.xml.XmlMessageConverter");
		byte[] data = (byte[]) compose(adapter);
		assertEquals("<ORDER xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><CUST>C7</CUST><CNT>02</CNT><ITEMS><CODE>A1</CODE>"
				+ "<AMT>0001.50</AMT></ITEMS><ITEMS><CODE>B2</CODE><AMT>-020.25</AMT></ITEMS></ORDER>", new String(data, StandardCharsets.UTF_8).substring(39));
		Layout.check(parse(adapter, data));
		assertEquals("EGCM0073", code(adapter, "<ORDER><CUST>C7</CUST><ITEMS><AMT>x</AMT></ITEMS></ORDER>"));
	}

	@Test
	void valueObject() throws Exception {
		Adapter adapter = Layout.adapter("converter.message", "com.quaredex.igate.message.valueobject.ValueObjectMessageConverter");
		ValueObject data = (ValueObject) compose(adapter);
		assertEquals("-020.25", ((ValueObject) ((ValueArray) data.get("ITEMS")).get(1)).get("AMT"));
		Layout.check(parse(adapter, data));
		((ValueObject) ((ValueArray) data.get("ITEMS")).get(1)).put("AMT", "x");
		assertEquals("EGCM0073", code(adapter, data));
	}

	@Test
	void soap() throws Exception {
		Adapter adapter = Layout.adapter("converter.message", "com.quaredex.igate.message.soap.Soap11MessageConverter");
		MessageConverter converter = MessageBeans.SINGLETON.createMessageConverter(adapter, null);
		converter.composeServiceRequest(Layout.service("soap.action", "order"), Layout.sample(), log);
		ValueObject data = (ValueObject) converter.getComposeValue();
		assertEquals("order", ((ValueObject) data.get("header")).get("SOAPAction"));
		Layout.check(parseService(adapter, data));
		data.put("body", "<Envelope>".getBytes());
		assertEquals("EGCM0077", code(adapter, data));
	}

	@Test
	void indexValue() throws Exception {
		class IndexValue extends com.quaredex.igate.message.indexvalue.AbstractIndexValueMessageConverter {
			IndexValue(Adapter adapter, Object data) {
				super(adapter, data);
			}

			@Override
			protected boolean isHeader(com.quaredex.igate.message.Field field, int index) {
				return false;
			}
		}
		Adapter adapter = Layout.adapter();
		IndexValue composer = new IndexValue(adapter, null);
		composer.compose((Record) Layout.sample('v'), log);
		byte[] data = (byte[]) composer.getComposeValue();
		assertEquals("F0001C7\u001b\u0003F000202\u001b\u0003G000300000000   00002002A1\u001b\u00040001.50\u001b\u0004B2\u001b\u0004-020.25\u001b\u0004\u001b\u0003\u001b\u0001",
				new String(data, StandardCharsets.UTF_8));
		RecordImpl order = new RecordImpl(Layout.order(), 'v');
		new IndexValue(adapter, data).parse((Record) order, log);
		Layout.check(order);
		// a 0x1B at a field start that opens neither the body end nor a header
		assertThrows(java.util.IllegalFormatFlagsException.class,
				() -> new IndexValue(adapter, new byte[] { 0x1B, 0x05 }).parse((Record) new RecordImpl(Layout.order(), 'v'), log));
	}

	@Test
	void kafkaAndSolaceEnvelopes() throws Exception {
		for (String kind : new String[] { "kafka", "solace" }) {
			Adapter adapter = Layout.adapter("converter.message", "com.quaredex.igate.message." + kind + "." + ("kafka" == kind ? "Kafka" : "Solace") + "MessageConverter",
					"converter." + kind + ".body", "com.quaredex.igate.message.json.JsonMessageConverter");
			MessageConverter converter = MessageBeans.SINGLETON.createMessageConverter(adapter, null);
			converter.composeServiceRequest(Layout.service("topic", "T1", "destination", "Q1"), Layout.sample(), log);
			ValueObject data = (ValueObject) converter.getComposeValue();
			assertEquals("kafka" == kind ? "T1" : "Q1", data.get("kafka" == kind ? "topic" : "destination"));
			Layout.check(parse(adapter, data));
			data.put("value", "{\"CUST\":".getBytes());
			assertEquals("EGCM0077", code(adapter, data));
		}
	}

	@Test
	void httpBodyByContentType() throws Exception {
		Adapter adapter = Layout.adapter("converter.message", "com.quaredex.igate.message.http.HttpMessageConverter", "http.content.request", "application/json");
		MessageConverter converter = MessageBeans.SINGLETON.createMessageConverter(adapter, null);
		converter.composeServiceRequest(Layout.service(), Layout.sample(), log);
		ValueObject data = (ValueObject) converter.getComposeValue();
		assertEquals("application/json; charset=UTF-8", ((ValueObject) data.get("header")).get("Content-Type"));
		Layout.check(parse(adapter, data));
		data.put("body", "{\"CUST\":\"C7\",\"ITEMS\":[{\"AMT\":\"x\"}]}".getBytes());
		assertEquals("EGCM0073", code(adapter, data));
	}

	@Test
	void apimXmlBody() throws Exception {
		Adapter adapter = Layout.adapter("converter.message", "com.quaredex.igate.message.http.ApimMessageConverter", "http.content.request", "application/xml");
		com.quaredex.igate.repository.meta.Service service = Layout.service();
		service.setRequestRecordId("APIM");
		RecordImpl apim = new RecordImpl(Layout.records.get("APIM"));
		apim.getField("body").setValue(Layout.sample());
		MessageConverter converter = MessageBeans.SINGLETON.createMessageConverter(adapter, null);
		converter.composeServiceRequest(service, apim, log);
		ValueObject data = (ValueObject) converter.getComposeValue();
		// the "body" wrapper is stripped on compose and put back on parse
		assertEquals("<APIM xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><CUST>C7</CUST>", new String((byte[]) data.get("body"), StandardCharsets.UTF_8).substring(39, 114));
		Layout.check((Record) MessageBeans.SINGLETON.createMessageConverter(adapter, data).parseServiceRequest(service, log).getField("body"));
	}

	@Test
	void tableLogRange() throws Exception {
		Layout.record("EFD_INDIVIDUAL");
		ValueObject range = new ValueObject();
		range.put("range", new ValueArray());
		assertEquals(0, new com.quaredex.igate.converter.TableMessageConverter(Layout.adapter(), range).parseServiceRequest(Layout.service(), log).getSize());
	}

	@Test
	void fileProtocol() throws Exception {
		Adapter adapter = Layout.adapter("converter.fileProtocol", "com.quaredex.igate.message.file.FileProtocolMessageConverter",
				"file.message.length", "2", "file.message.record.C7", "ORDER");
		MessageConverter converter = MessageBeans.SINGLETON.createFileProtocolConverter(adapter, null);
		converter.compose(Layout.sample(), log);
		byte[] data = (byte[]) converter.getComposeValue();
		Layout.check(MessageBeans.SINGLETON.createFileProtocolConverter(adapter, data).parseServiceFileProtocol(null, log));
		IGateException e = assertThrows(IGateException.class,
				() -> MessageBeans.SINGLETON.createFileProtocolConverter(adapter, "C7    02A1  0001.50".getBytes()).parseServiceFileProtocol(null, log));
		assertEquals("EGCM0078", e.code);
		// a fixed record with a header: the ORDER follows an ITEM under HEAD
		Layout.record("EFD_INDIVIDUAL");
		Adapter headered = Layout.adapter("converter.fileProtocol", "com.quaredex.igate.message.file.HeaderedFileProtocolMessageConverter",
				"file.message.record", "ORDER", "file.message.record.HEAD", "ITEM");
		data = ("Z9  0009.99" + new String(data, StandardCharsets.UTF_8)).getBytes();
		Layout.check((Record) MessageBeans.SINGLETON.createFileProtocolConverter(headered, data).parseServiceFileProtocol(null, log).getField("BODY"));
	}
}
