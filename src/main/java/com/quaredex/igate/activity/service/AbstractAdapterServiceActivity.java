/*
 * Base class for activities that call an external service through an adapter. executeService
 * builds an AdapterParameter by composing the request through the adapter's message converter. It
 * then either queues it (push) or sends it through the subclass's sendRequest. When the reply
 * emulator produces a reply, the real send is skipped and a "response.read" adapter event is
 * raised instead. A parsed response record is returned only for sync-reply interfaces that expect
 * a service response.
 */
package com.quaredex.igate.activity.service;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.connector.testing.TestingSession;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.monitoring.MonitoringManager;
import com.quaredex.igate.replyemulating.ReplyEmulater;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.thread.ThreadPoolManager;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 서비스를 실행한다.
 */
public abstract class AbstractAdapterServiceActivity extends AbstractServiceActivity {
    /**
     * Shared emulator; makeReply returning true means an emulated reply was prepared for this
     * adapter parameter.
     */
    protected final ReplyEmulater replyEmulater = (ReplyEmulater) Context.getApplicationContext()
            .getBean("replyEmulater");

    /**
     * @inheritDoc
     */
    public AbstractAdapterServiceActivity(Activity meta) {
        super(meta);
    }

    /**
     * 서비스를 수행한다.
     * 
     * @inheritDoc
     */
    @Override
    protected Record executeService(Record response, Service service, boolean queueing, Record request)
            throws IGateException {
        // The parameter is built before the queueing decision, so composing the request runs on
        // both paths.
        AdapterParameter adapterParameter = this.makeAdapterParameter(service, request);

        // On the queueing path the caller gets no response record; this branch always returns
        // null.
        if (queueing) {
            // Pushing is refused when the interface must answer synchronously, since no reply
            // would reach the waiting caller.
            if (transactionContextBean.isSyncReplyInterface()) {
                throw new IGateException("EGAT0033", "[EGAT0033] Not allow push", new Object[0]);
            }

            if (this.replyEmulater.makeReply(adapterParameter, service, request)) {
                transactionContextBean.setContext("-Test-ReplyEmulated", Boolean.TRUE);

                // Takes a snapshot of the current transaction context, so the worker thread can
                // run with the same values.
                final Map<String, Object> context = transactionContextBean.exports();
                // The testing session is read separately so it can be set again on the worker
                // thread after the import.
                final TestingSession testingSession = (TestingSession) transactionContextBean
                        .getContext("-Test-TestingSession");

                // Deliver the emulated reply asynchronously with the current transaction context
                ThreadPoolManager.executorService.execute(() -> {
                    try {
                        // Imports must happen first on the worker thread, because
                        // AdapterManagerBean.onEvent reads the transaction context.
                        transactionContextBean.imports(context);

                        if (null != testingSession) {
                            transactionContextBean.setContext("-Test-TestingSession", testingSession);
                        }

                        // Turns the same parameter into a response event, and clears the service
                        // ack so it is handled as an unsolicited reply.
                        adapterParameter.setAdapterEvent("response.read");
                        adapterParameter.setServiceAck(false);
                        AdapterManagerBean.onEvent(adapterParameter);
                    } catch (Throwable ex) {
                        // A failure on the worker thread is logged and handed to the exception
                        // manager, because no caller is waiting for it.
                        if (this.logger.isWarnEnabled()) {
                            this.logger.warn(ex.getMessage(), ex);
                        }

                        ExceptionManager.handleException(ex);
                    }
                });
            } else {
                // The adapter's telegram handler, if one is configured, updates the request
                // context before the push.
                String telegramHandlerId = ((Adapter) MessageBeans.SINGLETON.adapterManager
                        .get(adapterParameter.getAdapterId())).getTelegramHandler();

                if (null != telegramHandlerId) {
                    ((TelegramHandler) MessageBeans.SINGLETON.activityManager.getActivity(telegramHandlerId))
                            .updateRequestContext(adapterParameter);
                }

                // The service is marked ready in monitoring before the request leaves.
                MonitoringManager.serviceReady(adapterParameter);
                this.pushRequest(adapterParameter);
            }

            return null;
        } else {
            // A real send happens only when no emulated reply was made.
            if (!this.replyEmulater.makeReply(adapterParameter, service, request)) {
                MonitoringManager.serviceReady(adapterParameter);
                this.sendRequest(adapterParameter);
            } else if (transactionContextBean.isAsyncReplyInterface()) {
                try {
                    transactionContextBean.setContext("-Test-ReplyEmulated", Boolean.TRUE);
                    adapterParameter.setAdapterEvent("response.read");
                    adapterParameter.setServiceAck(false);
                    AdapterManagerBean.onEvent(adapterParameter);
                } catch (Throwable ex) {
                    if (this.logger.isWarnEnabled()) {
                        this.logger.warn(ex.getMessage(), ex);
                    }

                    ExceptionManager.handleException(ex);
                }
            }

            // A response is parsed only for sync-reply interfaces that expect a service response;
            // otherwise null goes back to the caller.
            return transactionContextBean.isSyncReplyInterface() && !transactionContextBean.isNoServiceResponse()
                    ? this.parseResponse(adapterParameter, service) : null;
        }
    }

    /**
     * AdapterParameter를 생성한다.
     * 
     * @param serviceMeta 서비스 메타 정보
     * @param request Request record
     * @return 생성한 AdapterParameter
     * @throws IGateException ...
     */
    protected AdapterParameter makeAdapterParameter(Service serviceMeta, Record request) throws IGateException {
        // Targets the adapter configured on the service and starts the event as "request.write".
        AdapterParameter adapterParameter = new AdapterParameter();
        adapterParameter.setAdapterId(serviceMeta.getAdapterId());
        adapterParameter.setAdapter((Adapter) MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId()));
        adapterParameter.setAdapterEvent("request.write");
        adapterParameter.setService(serviceMeta);

        // A blank timeout leaves the parameter's timeout unset. A value such as "3000" becomes
        // 3000L, and a non-numeric value throws NumberFormatException.
        String timeout = this.getServiceTimeout(adapterParameter, serviceMeta, request);
        if (!StringUtils.isBlank(timeout)) {
            adapterParameter.setServiceTimeout(Long.valueOf(timeout));
        }

        MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter(adapterParameter.getAdapter(),
                null);
        // The converter composes the wire request from the service metadata and the request
        // record, then hands it over as the request data.
        messageConverter.composeServiceRequest(serviceMeta, request, this.logger);
        adapterParameter.setRequestData(messageConverter.getComposeValue());

        // Subclasses decide whether the adapter should read the reply on the same exchange.
        adapterParameter.setResponseSync(this.isResponseSync(adapterParameter, serviceMeta, request));
        return adapterParameter;
    }

    /**
     * The default reads only the service's "response.timeout" property; an empty string means no
     * timeout.
     */
    protected String getServiceTimeout(AdapterParameter adapterParameter, Service serviceMeta, Record request)
            throws IGateException {
        return serviceMeta.getProperty("response.timeout", "");
    }

    /**
     * By default the reply is read synchronously.
     */
    protected boolean isResponseSync(AdapterParameter adapterParamter, Service serviceMeta, Record request) {
        return true;
    }

    /**
     * Performs the actual non-queued send; for sync-reply interfaces, the response must be left in
     * the parameter for parseResponse.
     */
    protected abstract void sendRequest(AdapterParameter adapterParameter) throws IGateException;

    protected void pushRequest(AdapterParameter adapterParameter) throws IGateException {
        AdapterManagerBean.push(adapterParameter, 4);
    }

    /**
     * A converted response object is preferred; the raw response data is used only when no
     * converted form exists.
     */
    protected Record parseResponse(AdapterParameter adapterParameter, Service service) throws IGateException {
        Object response = adapterParameter.getConverted();

        if (null == response) {
            response = adapterParameter.getResponseData();
        }

        return MessageBeans.SINGLETON.createMessageConverter(adapterParameter.getAdapter(), response)
                .parseServiceResponse(service, this.logger);
    }
}
