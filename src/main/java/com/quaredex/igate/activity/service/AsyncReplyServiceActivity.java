/*
 * Sends a service request whose reply arrives separately, and pairs the reply with the request by
 * a key from the adapter's telegram handler. For a sync-reply interface it registers the key with
 * the notice bean, sends, and blocks until the reply or timeout, then raises "response.read". For
 * other interfaces it stores the request context under the key so a later reply can be matched,
 * and returns without waiting.
 */
package com.quaredex.igate.activity.service;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.NoticeResponseMessage;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.RequestContext;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.monitoring.MonitoringManager;
import com.quaredex.igate.notice.Notice;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Service;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 서비스를 실행한다. (비동기 응답)
 */
public class AsyncReplyServiceActivity extends AbstractAdapterServiceActivity {
    /**
     * Rendezvous for replies: a key is added before sending, waited on afterward, and removed on
     * send failure.
     */
    protected final Notice<String> notice = (Notice<String>) Context.getApplicationContext().getBean("notice");

    public AsyncReplyServiceActivity(Activity meta) {
        super(meta);
    }

    /** @inheritDoc */
    public boolean isSingleton() {
        return true;
    }

    /** @inheritDoc */
    protected String getServiceTimeout(AdapterParameter adapterParameter, Service serviceMeta, Record request)
            throws IGateException {
        // A blank service timeout falls back to the adapter's own "response.timeout" property.
        String timeout = super.getServiceTimeout(adapterParameter, serviceMeta, request);
        if (StringUtils.isBlank(timeout)) {
            Adapter adapter = (Adapter) MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId());
            return adapter.getProperty("response.timeout", "");
        }
        return timeout;
    }

    /** @inheritDoc */
    protected boolean isResponseSync(AdapterParameter adapterParamter, Service serviceMeta, Record request) {
        // The reply never comes back on the request exchange, so the adapter does not wait for it.
        return false;
    }

    /** @inheritDoc */
    protected void sendRequest(AdapterParameter adapterParameter) throws IGateException {
        boolean isSyncInterface = transactionContextBean.isSyncReplyInterface();
        RequestContext org = null;

        TelegramHandler telegramHandler = (TelegramHandler) MessageBeans.SINGLETON.activityManager
                .getActivity(((Adapter) MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId()))
                        .getTelegramHandler());

        telegramHandler.updateRequestContext(adapterParameter);
        // Pairing key for the reply, computed after the request context has been updated.
        String pairKey = telegramHandler.getPairKey(adapterParameter, true);

        // The key is registered before the send, so a reply that arrives right away has a waiter
        // entry.
        if (isSyncInterface) {
            this.notice.add(pairKey);
        } else {
            // The previous context under the same key is kept so it can be put back if the send
            // fails.
            org = telegramHandler.putRequestContext(adapterParameter, pairKey);
        }

        try {
            AdapterManagerBean.onEvent(adapterParameter);
        } catch (Throwable ex) {
            if (isSyncInterface) {
                this.notice.remove(pairKey);
            } else {
                telegramHandler.restoreRequestContext(adapterParameter, pairKey, org);
            }

            MonitoringManager.serviceEnd(adapterParameter, true, ex instanceof IGateException && ((IGateException) ex).timeout);

            throw ex;
        }

        if (isSyncInterface) {
            // Wait for the reply that arrives on a separate channel
            try {
                // The wait limit adds the service timeout to the connector's read timeout; for
                // example, 5000 and 3000 give 8000.
                NoticeResponseMessage noticeResponseMessage = (NoticeResponseMessage) this.notice.wait(pairKey,
                        adapterParameter.getServiceTimeout()
                                + ((OutBoundConnector) adapterParameter.getConnector()).getReadTimeout());
                noticeResponseMessage.setResponse(adapterParameter);
                telegramHandler.updateResponseContext(adapterParameter);
            } catch (Throwable ex) {
                // Wait or reply-handling failures are kept on the parameter instead of thrown, so
                // the response event and monitoring below still run.
                adapterParameter.setException(ex);
            }

            Throwable timeout = adapterParameter.getException();

            // The response event fires even after a failure, with any exception left on the
            // parameter.
            adapterParameter.setAdapterEvent("response.read");
            AdapterManagerBean.onEvent(adapterParameter);

            MonitoringManager.serviceEnd(adapterParameter, null != timeout,
                    timeout instanceof IGateException && ((IGateException) timeout).timeout);

            // The stored failure is rethrown by type once monitoring has recorded it; a null means
            // the reply was handled.
            if (null == timeout) {
                return;
            } else if (timeout instanceof IGateException) {
                throw (IGateException) timeout;
            } else if (timeout instanceof RuntimeException) {
                throw (RuntimeException) timeout;
            } else {
                throw (Error) timeout;
            }
        } else {
            // For non-sync interfaces, the request start time is recorded under the pair key when
            // the adapter set one.
            Date date = adapterParameter.getRequestStartTimestamp();
            if (null != date) {
                telegramHandler.updateRequestTimestamp(pairKey, date);
            }
        }
    }
}
