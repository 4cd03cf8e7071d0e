package com.quaredex.igate.imanager.sapinterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.imanager.controller.BaseController;
import com.quaredex.imanager.session.UserSession;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.ui.ExtendedModelMap;

/**
 * The SAP function structure, read from the stand-in SAP system (stubs/), becomes the
 * interface's request and response records.
 */
class SapInterfaceControllerTest {

	@Test
	void functionMetadataBecomesRecords() throws Exception {
		SapInterfaceController controller = new SapInterfaceController();
		java.lang.reflect.Field session = BaseController.class.getDeclaredField("httpSession");
		session.setAccessible(true);
		session.set(controller, new UserSession());
		ExtendedModelMap model = new ExtendedModelMap();
		controller.struct("w1", "100", "user", "secret", null, "127.0.0.1", "00", null, null, "Z_IGATE_ORDER", model);

		assertNull(model.get("error"));
		Interface struct = (Interface) model.get("object");
		Record request = struct.getRequestRecordObject();
		assertEquals(List.of("CUSTOMER", "ORDER_DATE", "HEADER", "ITEMS"), names(request));
		assertEquals('I', request.getRecordType());
		Field items = request.getFields().get(3);
		assertEquals('R', items.getFieldType());
		assertEquals('V', items.getArrayType());
		assertEquals(List.of("MATERIAL", "QUANTITY"), names(items.getRecordObject()));
		assertEquals(List.of("ORDER_NO", "AMOUNT", "STATUS", "ITEMS"), names(struct.getResponseRecordObject()));
	}

	static List<String> names(Record record) {
		return record.getFields().stream().map(Field::getFieldName).collect(Collectors.toList());
	}
}
