package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.InterfaceRestrictionBean;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

/**
 * This activity validates interface restriction. 
 * <p>
 * The restriction message is obtained from the
 * <code>"interfaceRestriction"</code> bean for the current time; if there is
 * one, an {@link IGateActivityException} is thrown.
 * 
 */
public class RestrictInterface extends AbstractActivity {
	
	protected final InterfaceRestrictionBean interfaceRestrictionBean;

	/**
	 * Constructor.
	 * 
	 * @param meta
	 *            the {@link Activity} object
	 */
	public RestrictInterface(Activity meta) {
		super(meta);
		// The bean is looked up once at construction; this activity is a singleton, so every
		// execution shares it.
		this.interfaceRestrictionBean = (InterfaceRestrictionBean) Context.getApplicationContext().getBean("interfaceRestriction");
	}

	/**
	 * Activity is singleton.
	 */
	public boolean isSingleton() {
		return true;
	}

	/**
	 * 이 {@link Activity}를 실행하여 {@link AdapterParameter}의 인터페이스
	 * 처리제한정보를 검사한다.
	 * 
	 */
	public final int execute(Object... params) throws IGateException {
		// Unlike the other activities here, the adapter parameter is the first parameter.
		AdapterParameter in = (AdapterParameter) params[0];
		
		// A null message means no restriction applies at the current time; any non-null message
		// aborts the transaction.
		String msg = interfaceRestrictionBean.getTransactionRestrictionMessage(interfaceRestrictionBean.getCurrentTime(), in);
		if (null != msg) {
			throw new IGateActivityException(getId(),
					"EGAT0031",
					"[EGAT0031] The interface {0} is restricted. : {1}",
					new Object[] { in.getInterface().getInterfaceId(), msg });
		}
		return 0;
	}
}
