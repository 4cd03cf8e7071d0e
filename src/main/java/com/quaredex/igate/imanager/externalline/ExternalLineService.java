/*
 * Spring service for ExternalLine entities that adds nothing to the generic meta service except
 * wiring in ExternalLineRepository as the store behind its inherited operations.
 */
package com.quaredex.igate.imanager.externalline;

import com.quaredex.igate.repository.meta.ExternalLine;
import com.quaredex.imanager.service.MetaService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExternalLineService extends MetaService<String, ExternalLine> {

	@Autowired
	public void setExternalLineRepository(ExternalLineRepository externalLineRepository) {
		this.setRepository(externalLineRepository);
	}
}
