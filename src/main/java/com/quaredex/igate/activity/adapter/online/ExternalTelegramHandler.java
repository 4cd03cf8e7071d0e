/*
 * Shared base for external-system handlers. Subclasses supply analyze and the field readers, and
 * this class copies their results into the transaction context under the external transaction,
 * message and response-code keys. Each update calls analyze first because subclasses cache parsed
 * fields there. getPairKey reads the transaction id back from the context, so it relies on an
 * earlier update or initialize call having stored it. isAck is always false and makeResponse
 * returns null.
 */
package com.quaredex.igate.activity.adapter.online;

import com.quaredex.igate.activity.adapter.AbstractTelegramHandler;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;

/**
 *  외부 시스템 통신 전문처리 클래스
 */
public abstract class ExternalTelegramHandler extends AbstractTelegramHandler {
	
	public ExternalTelegramHandler(Activity activity) {
		super(activity);
	}

	/**
	 * analyze must precede the getters, because the subclasses' getMessageId returns the field
	 * that analyze sets.
	 */
	@Override
	public void updateRequestContext(AdapterParameter adapterParameter) throws IGateException {
    	analyze(adapterParameter, true);
    	transactionContextBean.setContext("-Tran-External-Transaction", getTransactionId(adapterParameter, true));
    	transactionContextBean.setContext("-Tran-External-Message", getMessageId(adapterParameter, true));
	}

	/**
	 * Same as the request path, plus the response code, which the subclasses decode from the
	 * response buffer.
	 */
	@Override
	public void updateResponseContext(AdapterParameter adapterParameter) throws IGateException {
    	analyze(adapterParameter, false);
    	transactionContextBean.setContext("-Tran-External-Transaction", getTransactionId(adapterParameter, false));
    	transactionContextBean.setContext("-Tran-External-Message", getMessageId(adapterParameter, false));
    	transactionContextBean.setContext("-Tran-Service-Response-Code", getResponse(adapterParameter));
	}
	
    /**
     * The request flag is ignored. The key is built from whatever transaction id the context
     * currently holds, which may be null.
     */
    @Override
    public String getPairKey(AdapterParameter adapterParameter, boolean request) throws IGateException {
    	return makePairKey(adapterParameter, (String) transactionContextBean.getContext("-Tran-External-Transaction"));
    }
	
	@Override
	public boolean isAck(AdapterParameter adapterParameter) throws IGateException {
		return false;
	}

	@Override
	public Record makeResponse(AdapterParameter adapterParameter, Throwable throwable) throws IGateException {
		return null;
	}
	
	/**
	 * A null message id yields null without any lookup.
	 */
	@Override
	protected String getInterfaceId(AdapterParameter adapterParameter, String messageId) throws IGateException {
		return null != messageId ? findInterfaceId(adapterParameter, messageId) : null;
	}

	@Override
	protected boolean isInterfaceResponseSync(AdapterParameter adapterParameter, String messageId) {
		return false;
	}

	@Override
	protected String getServiceId(AdapterParameter adapterParameter, String messageId) throws IGateException {
		return null != messageId ? findServiceId(adapterParameter, messageId) : null;
	}

	/**
	 * After the base initialization, seeds the external keys from the current TID and MID values.
	 */
	@Override
	protected void initializeInterfaceRequest(AdapterParameter adapterParameter) throws IGateException {
		super.initializeInterfaceRequest(adapterParameter);
		transactionContextBean.setContext("-Tran-External-Transaction", TransactionContext.getValue("TID", (String) null));
		transactionContextBean.setContext("-Tran-External-Message", TransactionContext.getValue("MID", (String) null));
	}

	/**
	 * MID is moved into the external message key and then cleared. When retrieved, the transaction
	 * id is decoded from the response buffer and TID is left as is. Otherwise the id is moved from
	 * TID, which is then cleared as well.
	 */
	@Override
	protected void initializeServiceResponse(AdapterParameter adapterParameter, boolean retrieved) throws IGateException {
		super.initializeServiceResponse(adapterParameter, retrieved);
		transactionContextBean.setContext("-Tran-External-Message", TransactionContext.getValue("MID", (String) null));
		transactionContextBean.setValue("MID", null);
		if (retrieved) {
			transactionContextBean.setContext("-Tran-External-Transaction", getTransactionId(adapterParameter, false));
		} else {
			transactionContextBean.setContext("-Tran-External-Transaction", TransactionContext.getValue("TID", (String) null));
			transactionContextBean.setValue("TID", null);
		}
	}
}
