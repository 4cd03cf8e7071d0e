/*
 * Cached service for transaction context metadata. It passes the base cached service its label and
 * the number 1, where the thread pool service passes 0, and it gets its repository through setter
 * injection.
 */
package com.quaredex.igate.imanager.transactioncontext;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.repository.meta.TransactionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@SuppressWarnings("serial")
@Service
public class TransactionContextService extends CachedMetaService<String, TransactionContext> {
	public TransactionContextService() {
		super("transactionContext", 1);
	}

	@Autowired
	public void setTransactionContextRepository(TransactionContextRepository transactionContextRepository) {
		this.setRepository(transactionContextRepository);
	}
}
