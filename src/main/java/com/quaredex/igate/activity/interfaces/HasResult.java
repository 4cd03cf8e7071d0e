/*
 * Condition activity that reports whether the table context stored under the extract key holds a
 * result.
 */
package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.session.database.TableContext;

public class HasResult extends AbstractActivity {

	protected final TransactionContextBean transactionContextBean;
	
	public HasResult(Activity activity) {
		super(activity);
		
		transactionContextBean = TransactionContextBean.getInstance();
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws Exception {

		TableContext tableContext = (TableContext)transactionContextBean.getContext("-Extract-Table-Context");
		
		// Returns 0 when the context exists and its table meta has a non-null result; it returns 1
		// otherwise, including when no context was stored.
		return null != tableContext && null != tableContext.tableMeta.result ? 0 : 1;
	}

}
