/*
 * Cached service for standard codes that plugs StandardCodeRepository into CachedMetaService.
 */
package com.quaredex.igate.imanager.standardcode;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.repository.meta.StandardCode;
import com.quaredex.igate.repository.meta.StandardCodePK;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StandardCodeService extends CachedMetaService<StandardCodePK, StandardCode> {
	public StandardCodeService() {
		// The name and the number are handed to CachedMetaService, which defines their use.
		super("standardCode", 1);
	}

	/**
	 * Spring injects StandardCodeRepository here, matching by parameter type despite the method's
	 * name.
	 */
	@Autowired
	public void setMessageRepository(StandardCodeRepository repository) {
		setRepository(repository);
	}
}
