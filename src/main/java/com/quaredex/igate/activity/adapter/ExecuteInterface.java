/*
 * Prepares an AdapterParameter for interface execution and hands it to InterfacePolicyBean. It
 * fills in the interface from the transaction's "IID" value when missing. For replies it ends
 * service monitoring and restores the original request's adapter, address, timestamp and session
 * from the transaction context. For non-batch requests it starts interface monitoring instead.
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.testing.TestingSession;
import com.quaredex.igate.context.Meta;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.monitoring.MonitoringManager;
import com.quaredex.igate.policy.InterfacePolicyBean;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.rule.activity.AbstractActivity;

import java.util.Date;

public class ExecuteInterface extends AbstractActivity {
	protected Meta<String, Interface> interfaceManager = Meta.getInstance("interface");
	protected InterfacePolicyBean interfacePolicyBean = InterfacePolicyBean.getInstance();
	protected TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();

	public ExecuteInterface(Activity meta) {
		super(meta);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws IGateException {
		AdapterParameter adapterParameter = (AdapterParameter) args[0];
		Interface interfaceMeta = adapterParameter.getInterface();

		// Falls back to the interface id stored in the transaction context; if that lookup yields
		// nothing, the parameter still proceeds with whatever interfaceManager returns.
		if (null == interfaceMeta)
			adapterParameter.setInterface(interfaceManager.get((String) TransactionContext.getValue("IID", (String) null)));

		// A reply must go back through the adapter, address and session that received the request,
		// so these values are read from the context the request side stored rather than from the
		// current parameter.
		if (adapterParameter.isReply()) {
			MonitoringManager.serviceEnd(adapterParameter, false, false);

			adapterParameter.setAdapterId((String) transactionContextBean.getContext("-Tran-Interface-Request-Adapter"));
			adapterParameter.setRemoteAddr((String) transactionContextBean.getContext("-Tran-Interface-Request-Address"));
			adapterParameter.setAdapter(MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId()));
			adapterParameter.setRequestEndTimestamp((Date) transactionContextBean.getContext("-Tran-Interface-Request-Timestamp"));

			TestingSession testingSession = (TestingSession) transactionContextBean.getContext("-Test-TestingSession");

			// With a testing session the reply is bound to that session and its connector;
			// otherwise the session object and connector are cleared and only the saved session id
			// is kept.
			if (null != testingSession) {
				adapterParameter.setSession(testingSession);
				adapterParameter.setSessionId(testingSession.getId());
				adapterParameter.setConnector(testingSession.getConnector());
			} else {
				adapterParameter.setSession(null);
				adapterParameter.setSessionId((String) transactionContextBean.getContext("-Tran-Interface-Request-Session"));
				adapterParameter.setConnector(null);
			}
		} else if (!transactionContextBean.isBatchInterface())
			MonitoringManager.interfaceStart(adapterParameter);

		interfacePolicyBean.execute(adapterParameter);

		return 0;
	}
}
