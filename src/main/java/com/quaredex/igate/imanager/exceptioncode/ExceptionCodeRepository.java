/*
 * Moves ExceptionCode entities between their keyed map of properties and a list of properties,
 * around the MetaRepository base steps.
 */
package com.quaredex.igate.imanager.exceptioncode;

import com.quaredex.igate.repository.meta.ExceptionCode;
import com.quaredex.igate.repository.meta.ExceptionProperty;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;

@Repository
public class ExceptionCodeRepository extends MetaRepository<String, ExceptionCode> {

	public ExceptionCodeRepository() {
		super(ExceptionCode.class);
	}

	@Override
	public void formalize(ExceptionCode entity) throws Exception {

		// The TreeSet sorts the map's values by ExceptionProperty's natural order and merges
		// values that compare equal. The sorted list is set before the base formalize runs.
		entity.setExceptionProperties(new ArrayList<>(new TreeSet<>(entity.getExceptionProperty().values())));
		super.formalize(entity);
	}

	@Override
	public void unformalize(ExceptionCode entity, BindingResult result) throws Exception {

		super.unformalize(entity, result);
		// The map is rebuilt only when a BindingResult is given and holds no errors; a null result
		// leaves the existing map as it is.
		if (null != result && 0 == result.getErrorCount()) {
			entity.setExceptionProperty(new HashMap<>());
			if (!CollectionUtils.isEmpty(entity.getExceptionProperties())) {
				for (ExceptionProperty exceptionProperty : entity.getExceptionProperties()) {
					// Each property's key takes the entity's exception code before it is used as a
					// map key, so a later property with an equal key replaces an earlier one.
					exceptionProperty.getPk().setExceptionCode(entity.getExceptionCode());
					entity.getExceptionProperty().put(exceptionProperty.getPk(), exceptionProperty);
				}
			}
		}
	}

}
