/*
 * Marshals an Interface whose property map is keyed by composite keys to JSON bytes and reads it
 * back. The property points back to its interface, so the object graph has a cycle that the round
 * trip must get through. The id and the property value, read as a number, must survive.
 */
package com.quaredex.imanager.marshaller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceProperty;
import com.quaredex.igate.repository.meta.InterfacePropertyPK;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * An entity with children keyed by composite keys, linked back as Hibernate loads them.
 */
class JsonMarshallerTest {

	@Test
	void dumpsAndReadsBackAnInterfaceWithProperties() throws Exception {
		Interface entity = new Interface();
		entity.setInterfaceId("IF1");
		InterfaceProperty property = new InterfaceProperty();
		property.setPk(new InterfacePropertyPK("IF1", "timeout"));
		property.setPropertyValue("30");
		// The back-reference mirrors how a loaded child refers to its parent.
		property.setInterfaceObject(entity);
		entity.setInterfaceProperty(new HashMap<>());
		entity.getInterfaceProperty().put(property.getPk(), property);

		Interface read = JsonMarshaller.unmarshal(JsonMarshaller.marshalToBytes(entity), Interface.class);
		assertEquals("IF1", read.getInterfaceId());
		// The stored text "30" is returned as the number 30; the 0 is the default for a missing
		// property.
		assertEquals(30, read.getProperty("timeout", 0));
	}
}
