/*
 * Round-trips a record with a CUSTOMER field and a repeated ITEMS field through an FML32 buffer.
 * An anonymous AbstractFmlConverter supplies a field table that maps names to ids by list
 * position, compose() turns the record into a TypedFML32, and a second converter built over that
 * buffer parses it into a fresh record. An IGateInstance singleton is installed by reflection
 * before any record is built.
 */
package com.quaredex.igate.message.fml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.message.Array;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.FieldPK;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.Record;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.Test;

import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.TypedFML32;

/**
 * A record with a repeated field is composed into an FML32 buffer and parsed back.
 */
class FmlConverterTest {
	/**
	 * A name's position plus one is its FML field id: CUSTOMER is 1, ITEMS is 2.
	 */
	static final List<String> names = List.of("CUSTOMER", "ITEMS");

	static AbstractFmlConverter converter(Object data) {
		return new AbstractFmlConverter(new Adapter(), data) {
			@Override
			protected FldTbl[] getFieldTables() {
				return new FldTbl[] { new FldTbl() {
					@Override
					public int name_to_Fldid(String name) {
						// indexOf gives -1 for an unknown name, so the sum is 0 and the method
						// returns -1 instead of a valid id.
						return names.indexOf(name) + 1 > 0 ? names.indexOf(name) + 1 : -1;
					}

					@Override
					public String Fldid_to_name(int fldid) {
						// Inverse lookup: ids 1 to names.size() map back to names, any other id to
						// null.
						return 0 < fldid && fldid <= names.size() ? names.get(fldid - 1) : null;
					}
				} };
			}

			@Override
			protected int getFMLSize() {
				// Reports 32, matching the TypedFML32 that the test reads back from compose.
				return 32;
			}
		};
	}

	static RecordImpl record() throws Exception {
		Record meta = new Record();
		meta.setRecordId("ORDER");
		// Both fields are text of length 10; CUSTOMER has array type 'N' and ITEMS 'V', so only
		// ITEMS is handled as a repeated field.
		meta.setFields(List.of(field("CUSTOMER", 'N'), field("ITEMS", 'V')));
		return new RecordImpl(meta);
	}

	static Field field(String id, char arrayType) {
		Field field = new Field();
		field.setPk(new FieldPK());
		field.getPk().setFieldId(id);
		field.setFieldType('T');
		field.setArrayType(arrayType);
		field.setFieldLength(10);
		return field;
	}

	@Test
	void repeatedFieldRoundTripsThroughFml32() throws Exception {
		IGateInstance instance = new IGateInstance();
		java.lang.reflect.Field field = IGateInstance.class.getDeclaredField("instance");
		field.setAccessible(true);
		Instance meta = new Instance();
		meta.setInstanceProperty(new HashMap<>());
		field.set(instance, meta);
		field = IGateInstance.class.getDeclaredField("SINGLETON");
		field.setAccessible(true);
		field.set(null, instance);

		RecordImpl order = record();
		order.setFieldValue("CUSTOMER", "C7");
		Array items = (Array) order.getField("ITEMS");
		items.setSize(2);
		items.setFieldValue(0, "A");
		items.setFieldValue(1, "B");
		AbstractFmlConverter composer = converter(null);
		composer.compose(order, LogFactory.getLog(getClass()));
		TypedFML32 fml = (TypedFML32) composer.getComposeValue();
		// Foccur(2) counts occurrences of field id 2, ITEMS, so each of the two array entries is
		// one occurrence.
		assertEquals(2, fml.Foccur(2));

		RecordImpl parsed = record();
		// Built with the composed buffer instead of null, the converter parses into a fresh record
		// with the same meta.
		converter(fml).parse(parsed, LogFactory.getLog(getClass()));
		assertEquals("C7", parsed.getFieldValue("CUSTOMER"));
		Array parsedItems = (Array) parsed.getField("ITEMS");
		assertEquals(2, parsedItems.getSize());
		assertEquals("B", parsedItems.getFieldValue(1));
	}
}
