/*
 * Pairs a Spring transaction manager with the status of one transaction it began, so that
 * transaction can be ended later through commit or rollback.
 */
package com.quaredex.igate.query;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;

public class TransactionObject {

	private final PlatformTransactionManager platformTransactionManager;
	
	private final TransactionStatus transactionStatus;
	
	public TransactionObject(PlatformTransactionManager platformTransactionManager, 
			TransactionStatus transactionStatus){
		this.platformTransactionManager=platformTransactionManager;
		this.transactionStatus = transactionStatus;
	}
	
	/**
	 * Spring refuses to complete a status twice, so call only one of commit or rollback, and only
	 * once.
	 */
	public void commit() throws TransactionException {
		platformTransactionManager.commit(transactionStatus);
	}
	
	public void rollback() throws TransactionException {
		platformTransactionManager.rollback(transactionStatus);
	}
}
