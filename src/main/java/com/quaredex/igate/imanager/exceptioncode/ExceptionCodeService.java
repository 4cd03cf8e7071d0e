/*
 * Caching service for ExceptionCode entities. It passes "exceptionCode" and 3 to CachedMetaService
 * and takes its repository from the injected ExceptionCodeRepository.
 */
package com.quaredex.igate.imanager.exceptioncode;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.repository.meta.ExceptionCode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExceptionCodeService extends CachedMetaService<String, ExceptionCode> {

	public ExceptionCodeService() {
		super("exceptionCode", 3);
	}

	@Autowired
	public void setExceptionCodeRepository(ExceptionCodeRepository exceptionCodeRepository) {
		setRepository(exceptionCodeRepository);
	}
	
}
