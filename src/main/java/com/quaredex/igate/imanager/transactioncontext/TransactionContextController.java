/*
 * Web controller for transaction context metadata under /igate/transactionContext. Every handler
 * comes from the generic meta controller, which gets the editor view name here and the transaction
 * context service through Spring injection.
 */
package com.quaredex.igate.imanager.transactioncontext;

import com.quaredex.igate.repository.meta.TransactionContext;
import com.quaredex.imanager.controller.MetaController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@SuppressWarnings("serial")
@Controller
@RequestMapping(TransactionContextController.URI)
public class TransactionContextController extends MetaController<String, TransactionContext> {
	public static final String URI = "/igate/transactionContext";

	public TransactionContextController() {
		super("TransactionContextEditor");
	}

	@Autowired
	public void setTransactionContextService(TransactionContextService transactionContextService) {
		this.setService(transactionContextService);
	}
}
