/*
 * Maps /igate/fieldMeta requests onto the generic DAO-controller handlers for FieldMeta records
 * keyed by FieldMetaPK, with FieldMetaService injected as their backing service.
 */
package com.quaredex.igate.imanager.fieldmeta;

import com.quaredex.igate.repository.meta.FieldMeta;
import com.quaredex.igate.repository.meta.FieldMetaPK;
import com.quaredex.imanager.controller.DaoController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping({ FieldMetaController.URI })
public class FieldMetaController extends DaoController<FieldMetaPK, FieldMeta> {
	final static public String URI = "/igate/fieldMeta";

	public FieldMetaController() {
		super("RecordEditor");
	}

	@Autowired
	public void setFieldMetaService(FieldMetaService fieldMetaService) {
		// Stored in the base class; the inherited handlers reach FieldMetaRepository only through
		// this service.
		this.setService(fieldMetaService);
	}
}
