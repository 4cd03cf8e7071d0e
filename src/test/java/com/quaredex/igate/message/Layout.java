/*
 * Builds shared message-layer test fixtures. order() installs an IGateInstance singleton by
 * reflection and a MessageBeans wired to a map-backed record manager, then registers the ORDER,
 * ITEM and APIM metas in the static records map. sample() fills an ORDER through that meta, and
 * check() asserts the values a parsed copy of it should carry, so a test can compose sample(),
 * parse the result and hand it to check(). service() and adapter() build standalone Service and
 * Adapter metas from key/value pairs. sample() calls order() first, so the singletons exist before
 * any RecordImpl is made.
 */
package com.quaredex.igate.message;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.Meta;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.AdapterProperty;
import com.quaredex.igate.repository.meta.AdapterPropertyPK;
import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.Instance;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test fixture: a runtime instance, MessageBeans with in-memory record meta, and the layout ORDER
 * (CUST text 6, CNT numeric 2, ITEMS a variable group of ITEM sized by CNT; ITEM: CODE text 4,
 * AMT numeric 7.2; index ids 0001-0003), and APIM (ORDER under "body").
 */
public class Layout {
	/**
	 * Keyed by record id: record() writes here and recordManager reads the same map, so every meta
	 * registered here is what MessageBeans resolves. Being static, it keeps its content across
	 * tests in one JVM.
	 */
	public static final Map<String, com.quaredex.igate.repository.meta.Record> records = new HashMap<>();

	/** Meta over a map. */
	public static class MapMeta<PK extends Serializable, T extends Serializable> extends Meta<PK, T> {
		public final Map<PK, T> map;

		public MapMeta(Map<PK, T> map) {
			this.map = map;
		}

		@Override
		public T get(PK key) {
			return map.get(key);
		}

		@Override
		public Collection<PK> getKeys() {
			return map.keySet();
		}

		@Override
		public boolean contains(PK key) {
			return map.containsKey(key);
		}
	}

	/**
	 * Sets only id, type, length and scale; callers set index, array type, reference field and
	 * sub-record themselves, as order() does for ITEMS.
	 */
	public static Field field(String id, char type, int length, int scale) {
		Field field = new Field();
		field.setFieldId(id);
		field.setFieldType(type);
		field.setFieldLength(length);
		field.setFieldScale(scale);
		return field;
	}

	/**
	 * Registers the meta under its id, replacing any earlier meta with the same id, and returns it
	 * so callers can adjust its fields.
	 */
	public static com.quaredex.igate.repository.meta.Record record(String id, Field... fields) {
		com.quaredex.igate.repository.meta.Record meta = new com.quaredex.igate.repository.meta.Record(id);
		meta.setFields(List.of(fields));
		records.put(id, meta);
		return meta;
	}

	/**
	 * One shared instance, so order() can compare it by identity with the manager held by the
	 * current MessageBeans.
	 */
	static final MapMeta<String, com.quaredex.igate.repository.meta.Record> recordManager = new MapMeta<>(records);

	/** Puts in the singletons (unless in place) and gives the ORDER meta. */
	public static com.quaredex.igate.repository.meta.Record order() throws Exception {
		// Rebuilds the singletons when there is no MessageBeans yet or the installed one holds a
		// different record manager; otherwise repeated calls leave the existing setup untouched.
		if (null == MessageBeans.SINGLETON || recordManager != MessageBeans.SINGLETON.recordManager) {
			Instance instance = new Instance();
			instance.setInstanceType('T');
			instance.setInstanceProperty(new HashMap<>());
			IGateInstance iGateInstance = new IGateInstance();
			// Reflection sets the instance field and then the static SINGLETON field directly, so
			// a 'T' instance with empty properties is in place before initialize() runs.
			java.lang.reflect.Field f = IGateInstance.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(iGateInstance, instance);
			f = IGateInstance.class.getDeclaredField("SINGLETON");
			f.setAccessible(true);
			f.set(null, iGateInstance);
			MessageBeans beans = new MessageBeans();
			beans.recordManager = recordManager;
			beans.valueCaster = new ValueCaster();
			beans.messageBuilder = new MessageBuilder();
			beans.initialize();
		}
		// Metas are built only once per JVM; later calls just return the cached ORDER.
		if (!records.containsKey("ORDER")) {
			record("ITEM", field("CODE", 'T', 4, 0), field("AMT", 'N', 7, 2));
			// ITEMS is a group field ('R') with array type 'V' whose size reference is CNT and
			// whose entries follow the ITEM meta.
			Field items = field("ITEMS", 'R', 0, 0);
			items.setFieldIndex("0003");
			items.setArrayType('V');
			items.setReferenceFieldId("CNT");
			items.setSubRecordId("ITEM");
			record("ORDER", field("CUST", 'T', 6, 0), field("CNT", 'N', 2, 0), items);
			// The field helper takes no index, so CUST and CNT get 0001 and 0002 here, after the
			// record is built; ITEMS already carries 0003.
			records.get("ORDER").getFields().get(0).setFieldIndex("0001");
			records.get("ORDER").getFields().get(1).setFieldIndex("0002");
			// APIM holds a single group field named body whose content is an ORDER.
			Field body = field("body", 'R', 0, 0);
			body.setSubRecordId("ORDER");
			record("APIM", body);
		}
		return records.get("ORDER");
	}

	/** An ORDER with customer "C7" and the items (A1, 1.5) and (B2, -20.25). */
	public static RecordImpl sample() throws Exception {
		return sample('R');
	}

	/** The sample as a record of the given type ('v' for an individual record). */
	public static RecordImpl sample(char type) throws Exception {
		RecordImpl order = new RecordImpl(order(), type);
		order.setFieldValue("CUST", "C7");
		Array items = (Array) order.getField("ITEMS");
		// Sizing the group to 2 creates the two ITEM entries that fill() then populates by
		// position 0 and 1.
		items.setSize(2);
		fill((Record) items.getField(0), "A1", "1.5");
		fill((Record) items.getField(1), "B2", "-20.25");
		return order;
	}

	static void fill(Record item, String code, String amount) throws Exception {
		item.setFieldValue("CODE", code);
		// A BigDecimal keeps the exact decimal value, e.g. "-20.25" gives scale 2, matching AMT's
		// 7.2 layout.
		item.setFieldValue("AMT", new java.math.BigDecimal(amount));
	}

	/** Checks a parsed ORDER against sample(). */
	public static void check(Record order) throws Exception {
		// trim() lets a value come back padded to CUST's fixed length of 6 and still equal "C7".
		org.junit.jupiter.api.Assertions.assertEquals("C7", order.getFieldValue("CUST").toString().trim());
		Array items = (Array) order.getField("ITEMS");
		org.junit.jupiter.api.Assertions.assertEquals(2, items.getSize());
		org.junit.jupiter.api.Assertions.assertEquals("B2", ((Record) items.getField(1)).getFieldValue("CODE").toString().trim());
		// compareTo rather than equals, so a parsed value with a different scale, such as -20.250,
		// still matches -20.25.
		org.junit.jupiter.api.Assertions.assertEquals(0, new java.math.BigDecimal("-20.25").compareTo(new java.math.BigDecimal(((Record) items.getField(1)).getFieldValue("AMT").toString())));
	}

	public static com.quaredex.igate.repository.meta.Service service(String... properties) {
		com.quaredex.igate.repository.meta.Service service = new com.quaredex.igate.repository.meta.Service();
		service.setServiceId("SV");
		service.setRequestRecordId("ORDER");
		service.setServiceProperty(new HashMap<>());
		// Arguments are alternating key and value pairs, e.g. ("a", "1", "b", "2") gives two
		// properties; an odd count makes properties[ix + 1] throw ArrayIndexOutOfBoundsException.
		for (int ix = 0; properties.length > ix; ix += 2) {
			com.quaredex.igate.repository.meta.ServiceProperty property = new com.quaredex.igate.repository.meta.ServiceProperty();
			property.setPk(new com.quaredex.igate.repository.meta.ServicePropertyPK("SV", properties[ix]));
			property.setPropertyValue(properties[ix + 1]);
			service.getServiceProperty().put(property.getPk(), property);
		}
		return service;
	}

	public static Adapter adapter(String... properties) {
		Adapter adapter = new Adapter();
		adapter.setAdapterId("AD");
		adapter.setCharset("UTF-8");
		adapter.setAdapterProperty(new HashMap<>());
		for (int ix = 0; properties.length > ix; ix += 2) {
			AdapterProperty property = new AdapterProperty();
			property.setPk(new AdapterPropertyPK("AD", properties[ix]));
			property.setPropertyValue(properties[ix + 1]);
			adapter.getAdapterProperty().put(property.getPk(), property);
		}
		return adapter;
	}
}
