/*
 * Repository for transaction context metadata that does nothing beyond binding the generic meta
 * repository to the TransactionContext entity class.
 */
package com.quaredex.igate.imanager.transactioncontext;

import com.quaredex.igate.repository.meta.TransactionContext;
import com.quaredex.imanager.repository.MetaRepository;

import org.springframework.stereotype.Repository;

@SuppressWarnings("serial")
@Repository
public class TransactionContextRepository extends MetaRepository<String, TransactionContext> {
	public TransactionContextRepository() {
		super(TransactionContext.class);
	}
}
