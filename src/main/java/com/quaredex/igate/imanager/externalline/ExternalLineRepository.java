/*
 * Stores ExternalLine entities through the generic meta repository. After the inherited
 * unformalize step, it copies the line's id into the key of each attached ExternalConnector, so
 * every child points at its parent line.
 */
package com.quaredex.igate.imanager.externalline;

import com.quaredex.igate.repository.meta.ExternalConnector;
import com.quaredex.igate.repository.meta.ExternalLine;
import com.quaredex.imanager.repository.MetaRepository;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Repository;
import org.springframework.validation.BindingResult;

@Repository
public class ExternalLineRepository extends MetaRepository<String, ExternalLine> {

	public ExternalLineRepository() {
		super(ExternalLine.class);
	}

	@Override
	public void unformalize(ExternalLine entity, BindingResult bindingResult) throws Exception {
		super.unformalize(entity, bindingResult);

		// The copy is skipped when there is no binding result, when binding reported errors, or
		// when there are no connectors; a null list and an empty list both count as none.
		if (null != bindingResult && 0 == bindingResult.getErrorCount()
				&& !CollectionUtils.isEmpty(entity.getExternalConnectors())) {

			for (ExternalConnector parameter : entity.getExternalConnectors()) {
				parameter.getPk().setExternalLineId(entity.getExternalLineId());
			}
		}
	}
}
