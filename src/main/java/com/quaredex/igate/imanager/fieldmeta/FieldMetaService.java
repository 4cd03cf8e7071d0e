/*
 * Spring service for FieldMeta records keyed by FieldMetaPK; beyond the generic meta service, it
 * only wires in FieldMetaRepository as the store behind the inherited operations.
 */
package com.quaredex.igate.imanager.fieldmeta;

import com.quaredex.igate.repository.meta.FieldMeta;
import com.quaredex.igate.repository.meta.FieldMetaPK;
import com.quaredex.imanager.service.MetaService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FieldMetaService extends MetaService<FieldMetaPK, FieldMeta> {

	@Autowired
	public void setFieldMetaRepository(FieldMetaRepository fieldMetaRepository) {
		this.setRepository(fieldMetaRepository);
	}
}
