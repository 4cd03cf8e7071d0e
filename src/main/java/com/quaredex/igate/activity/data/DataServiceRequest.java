/*
 * Builds an outgoing adapter request for the service linked to an interface, then either queues it
 * or sends it straight through the adapter manager. execute unpacks its positional arguments,
 * resolves the interface and service metadata, records the service id under "SID" in the
 * transaction context, and hands off to executeService. makeAdapterParameter assembles the
 * outgoing parameter. On both paths the adapter's telegram handler, if one is configured, updates
 * the request context before the request leaves. The direct path fires a write event and then a
 * read event on the same parameter.
 */
package com.quaredex.igate.activity.data;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.exception.IGateServiceException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.monitoring.MonitoringManager;
import com.quaredex.igate.policy.ServicePolicyBean;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;

import org.apache.commons.lang3.StringUtils;

public class DataServiceRequest extends AbstractActivity {
	/**
	 * Filled in the constructor from the TransactionContextBean singleton; execute and
	 * isResponseSync write into it.
	 */
	protected TransactionContextBean transactionContextBean;

	public DataServiceRequest(Activity activity) {
		super(activity);
		if (null == transactionContextBean)
			transactionContextBean = TransactionContextBean.getInstance();
	}

	public boolean isSingleton() {
		return true;
	}

	/**
	 * Expected args: [0] the receiving AdapterParameter, [1] the InterfaceService link, [2] a
	 * Boolean queueing flag, [3] the ValueArray of request rows.
	 */
	public int execute(Object... args) throws Exception {
		AdapterParameter recvAdapterParameter = (AdapterParameter) args[0];
		InterfaceService interfaceService = (InterfaceService) args[1];
		Interface interfaceMeta = (Interface) MessageBeans.SINGLETON.interfaceManager.get(interfaceService.getPk().getInterfaceId());
		Service service = ServicePolicyBean.getInstance().getService(interfaceService.getPk().getServiceId());
		transactionContextBean.setValue("SID", service.getServiceId());
		try {
			executeService(recvAdapterParameter, interfaceMeta, service, (Boolean) args[2], (ValueArray) args[3]);
		} catch (Throwable t) {
			// Any failure inside executeService is wrapped twice: an EGCM0079 service exception
			// carrying the service id and message, inside an EGRT0041 activity exception carrying
			// this activity's id.
			throw new IGateActivityException(
					getId(),
					new IGateServiceException(t, "EGCM0079", "[EGCM0079] Error on the service {0} : {1}", new Object[] { service.getServiceId(),
							t.getMessage() }), "EGRT0041", "[EGRT0041] The operation {0} was failed at the activity {1}({2})", new Object[] { "",
							"", getId() });
		}
		return 0;
	}

	protected void executeService(AdapterParameter recvAdapterParameter, Interface interfaceMeta, Service serviceMeta, boolean queueing,
			ValueArray request) throws IGateException {
		AdapterParameter adapterParameter = makeAdapterParameter(recvAdapterParameter, interfaceMeta, serviceMeta, request);
		// When queueing, the telegram handler update happens here before the push; on the direct
		// path sendRequest performs the same update itself.
		if (queueing) {
			String telegramHandlerId = ((Adapter) MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId())).getTelegramHandler();
			if (null != telegramHandlerId) {
				((TelegramHandler) MessageBeans.SINGLETON.activityManager.getActivity(telegramHandlerId)).updateRequestContext(adapterParameter);
			}
			pushRequest(adapterParameter);
		} else {
			sendRequest(adapterParameter);
		}
	}

	protected void pushRequest(AdapterParameter adapterParameter) throws IGateException {
		// Passes the prepared parameter to the adapter manager's push with a fixed argument of 4,
		// instead of firing events directly.
		AdapterManagerBean.push(adapterParameter, 4);
	}

	protected AdapterParameter makeAdapterParameter(AdapterParameter recvAdapterParameter, Interface interfaceMeta, Service serviceMeta,
			ValueArray request) throws IGateException {
		AdapterParameter adapterParameter = new AdapterParameter();
		adapterParameter.setAdapterId(serviceMeta.getAdapterId());
		adapterParameter.setAdapter((Adapter) MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId()));
		// The outgoing request starts as an asynchronous "request.write" event carrying the
		// interface and service metadata.
		adapterParameter.setResponseSync(false);
		adapterParameter.setAdapterEvent("request.write");
		adapterParameter.setInterface(interfaceMeta);
		adapterParameter.setService(serviceMeta);
		String timeout = getServiceTimeout(adapterParameter, serviceMeta);
		// A blank timeout leaves the service timeout unset. A value such as "3000" becomes 3000L,
		// and a non-numeric value throws NumberFormatException.
		if (!StringUtils.isBlank(timeout)) {
			adapterParameter.setServiceTimeout(Long.valueOf(timeout));
		}
		// Copies "table.position" from the receiving parameter; LoggingBatch reads the same key to
		// decide whether a log row applies.
		adapterParameter.setValue("table.position", recvAdapterParameter.getValue("table.position"));
		adapterParameter.setRequestData(request);
		return adapterParameter;
	}

	protected boolean isResponseSync(AdapterParameter adapterParameter, Service serviceMeta, Record request) {
		transactionContextBean.setContext("-Tran-Service-Response", 'N');
		return false;
	}

	protected String getServiceTimeout(AdapterParameter adapterParameter, Service serviceMeta) throws IGateException {
		// Returns an empty string when the service has no "response.timeout" property.
		return serviceMeta.getProperty("response.timeout", "");
	}

	protected void sendRequest(AdapterParameter adapterParameter) throws IGateException {
		String telegramHandlerId = ((Adapter) MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId())).getTelegramHandler();
		if (null != telegramHandlerId) {
			((TelegramHandler) MessageBeans.SINGLETON.activityManager.getActivity(telegramHandlerId)).updateRequestContext(adapterParameter);
		}
		// Only a failed write event is reported to monitoring, as an error with the timeout flag
		// taken from the IGateException; the original throwable is then rethrown.
		try {
			AdapterManagerBean.onEvent(adapterParameter);
		} catch (Throwable th) {
			MonitoringManager.serviceEnd(adapterParameter, true, (th instanceof IGateException && ((IGateException) th).timeout));
			throw th;
		}
		// Resets the same parameter for the read phase: it clears the reply, exception, ack and
		// response data, and sets the response end timestamp to the request start timestamp.
		// Failures in the second event propagate without the monitoring call.
		adapterParameter.setAdapterEvent("response.read");
		adapterParameter.setReply(false);
		adapterParameter.setException(null);
		adapterParameter.setServiceAck(false);
		adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestStartTimestamp());
		adapterParameter.setResponseData(null);
		AdapterManagerBean.onEvent(adapterParameter);
	}

}
