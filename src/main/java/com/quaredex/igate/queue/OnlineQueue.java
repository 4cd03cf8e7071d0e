/*
 * Runs queued adapter events on a pool of consumer threads and does the bookkeeping before and
 * after each event. setConfig reads the consumer limit and the ordering flag. doStart builds the
 * thread pool, doStop shuts it down, and isFinished waits for it to drain. retrieveOnlineValue
 * unpacks a QueueValue into an OnlineValue; for request writes that expect a later reply, it also
 * stores the request context under a pair key. finishOnlineValue takes that same OnlineValue and
 * any processing error. It then restores the context or collects a synchronous reply, and reports
 * the result to monitoring and to the notice bean.
 */
package com.quaredex.igate.queue;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.NoticeResponseMessage;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.RequestContext;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateAdapterException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.exception.IGateServiceException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.monitoring.MonitoringManager;
import com.quaredex.igate.notice.INotice;
import com.quaredex.igate.repository.meta.Adapter;

import java.util.Date;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.MDC;
import org.springframework.context.ApplicationContext;

public abstract class OnlineQueue extends AbstractQueue {

    /**
     * Adapter property key, read only when consumerMax is 1 and defaulting to true; with more
     * consumers, ordering is always off.
     */
    public static final String ORDERED = "queue.ordered";

    /**
     * Notice bean from the application context, cast unchecked; messages go out keyed by the MDC
     * value "_ClusterPairKey".
     */
    protected final INotice<String> notice;

    /**
     * Null until doStart, so every accessor below checks for null first.
     */
    protected ThreadPoolExecutor threadPoolExecutor;

    protected boolean ordered;

    /**
     * Per-event state passed from retrieveOnlineValue to finishOnlineValue; telegramHandler,
     * pairKey and requestContext stay null unless a request context was stored.
     */
    protected static class OnlineValue {
        public AdapterParameter adapterParameter;
        public TelegramHandler telegramHandler;
        public String pairKey;
        public RequestContext requestContext;
    }

    public OnlineQueue(ApplicationContext applicationConext, Adapter adapter) throws IGateAdapterException {
        super(applicationConext, adapter);
        this.notice = (INotice<String>) applicationConext.getBean("notice");
    }

    @Override
    public int getConsumerCount() {
        // Counts threads running tasks right now, not the pool size; 0 before start.
        return null != threadPoolExecutor ? threadPoolExecutor.getActiveCount() : 0;
    }

    @Override
    public boolean isOrdered() {
        return ordered;
    }

    @Override
    public void setConfig(Adapter adapter) throws IGateAdapterException {
        super.setConfig(adapter);

        // Ordering only applies when there is a single consumer
        this.ordered = (1 == this.consumerMax) ? adapter.getProperty(ORDERED, true) : false;

        // Applies new limits to a pool that is already running; the core size stays at 1.
        if (null != threadPoolExecutor) {
            threadPoolExecutor.setMaximumPoolSize(this.consumerMax);
            threadPoolExecutor.setKeepAliveTime(this.consumerIdleTime, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public boolean isFinished(long timeout) {
        try {
            // Returns true if the pool was never created; otherwise it waits up to timeout
            // milliseconds for termination after shutdown, and an interruption is logged and gives
            // false.
            return (null == threadPoolExecutor) ? true : threadPoolExecutor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
        } catch (Throwable th) {
            if (logger.isWarnEnabled()) {
                logger.warn(th.getMessage(), th);
            }
        }

        return false;
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();

        // A pool needs a maximum of at least 1, so zero or negative limits stop the start.
        if (1 > this.consumerMax) {
            throw new IllegalArgumentException(Integer.toString(this.consumerMax));
        }

        // Core size is 1, with up to consumerMax threads; threads above the core end after
        // consumerIdleTime ms idle. A SynchronousQueue buffers nothing, so a task submitted while
        // all consumerMax threads are busy is refused by the default abort policy.
        this.threadPoolExecutor = new ThreadPoolExecutor(1, this.consumerMax, this.getConsumerIdleTime(), TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
            volatile int idx = 0;

            @Override
            public Thread newThread(Runnable r) {
                // Names run adapterId-ThreadPool#0, #1 and so on; threads are forced to non-daemon
                // and normal priority, so they keep the JVM alive until shutdown.
                Thread t = new Thread(r, OnlineQueue.this.adapter.getAdapterId() + "-ThreadPool#" + (idx++));
                if (t.isDaemon()) {
                    t.setDaemon(false);
                }
                if (t.getPriority() != Thread.NORM_PRIORITY) {
                    t.setPriority(Thread.NORM_PRIORITY);
                }
                return t;
            }
        });
    }

    @Override
    protected void doStop() throws Exception {
        if (null != threadPoolExecutor) {
            // Running tasks still finish; isFinished is what waits for them.
            threadPoolExecutor.shutdown();
        }
    }

    protected OnlineValue retrieveOnlineValue(QueueValue queueValue) {
        OnlineValue onlineValue = new OnlineValue();

        onlineValue.adapterParameter = (AdapterParameter) super.retrieveValue(queueValue);

        // Only request writes get extra setup; any other event returns with just adapterParameter
        // set.
        if ("request.write".equals(onlineValue.adapterParameter.getAdapterEvent())) {
            MonitoringManager.serviceReady(onlineValue.adapterParameter);

            // The context is stored only when service responses are expected and the reply is
            // asynchronous or needs an ack. For example, responseSync true with responseAck false
            // skips this, because finishOnlineValue then reads the reply straight from the
            // connector.
            if (!this.transactionContextBean.isNoServiceResponse() && (!onlineValue.adapterParameter.isResponseSync() || onlineValue.adapterParameter.isResponseAck())) {
                // A failure here is logged and passed to ExceptionManager, not thrown, so the
                // event still goes ahead with some OnlineValue fields left null.
                try {
                    onlineValue.telegramHandler = (TelegramHandler) MessageBeans.SINGLETON.activityManager
                            .getActivity(MessageBeans.SINGLETON.adapterManager.get(onlineValue.adapterParameter.getAdapterId()).getTelegramHandler());
                    onlineValue.pairKey = onlineValue.telegramHandler.getPairKey(onlineValue.adapterParameter, true);

                    onlineValue.requestContext = onlineValue.telegramHandler.putRequestContext(onlineValue.adapterParameter, onlineValue.pairKey);
                } catch (Throwable t) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(t.getMessage(), t);
                    }

                    ExceptionManager.handleException(t);
                }
            }
        }

        return onlineValue;
    }

    /**
     * For a failed request write, the returned throwable is wrapped as IGateServiceException
     * EGCM0079; otherwise the input comes back unchanged. Any exception raised inside this method,
     * including the wrapped failure of a synchronous reply, is logged and handed to
     * ExceptionManager instead of being returned.
     */
    protected Throwable finishOnlineValue(OnlineValue onlineValue, Throwable throwable) {
        try {
            if (null != throwable) {
                switch (onlineValue.adapterParameter.getAdapterEvent()) {
                case "request.write":
                    // Puts back the context that retrieveOnlineValue replaced, using the
                    // requestContext it saved.
                    if (null != onlineValue.telegramHandler) {
                        onlineValue.telegramHandler.restoreRequestContext(onlineValue.adapterParameter, onlineValue.pairKey, onlineValue.requestContext);
                    }

                    if (null != onlineValue.adapterParameter.getSession()) {
                        onlineValue.adapterParameter.getSession().release();
                    }

                    // Ended as an error, with the timeout flag taken from IGateException and false
                    // for other throwables.
                    MonitoringManager.serviceEnd(onlineValue.adapterParameter, true,
                            (throwable instanceof IGateException) ? ((IGateException) throwable).timeout : false);

                    throwable = new IGateServiceException(throwable, "EGCM0079", "[EGCM0079] Error on the service {0} : {1}",
                            new Object[]{TransactionContext.getValue("SID", (String) null), throwable.getMessage()});

                    if (this.transactionContextBean.isNoticeServiceResponse()) {
                        NoticeResponseMessage noticeResponseMessage = new NoticeResponseMessage(onlineValue.adapterParameter);

                        // Start timestamp 0 here, unlike the 1 used after a reply is read; the end
                        // timestamp is 1 for a timeout and 0 otherwise.
                        noticeResponseMessage.responseStartTimestamp = 0;
                        noticeResponseMessage.responseEndTimestamp = throwable instanceof IGateException && ((IGateException) throwable).timeout ? 1 : 0;

                        this.notice.notice((String) MDC.get("_ClusterPairKey"), noticeResponseMessage);
                    }

                    break;
                case "response.write":
                    // When responses are acknowledged at the service level, no interface
                    // monitoring is recorded for response writes.
                    if (!this.transactionContextBean.isAckServiceResponse()) {
                        final boolean isTimeout = throwable instanceof IGateException ? ((IGateException) throwable).timeout : false;

                        // The MDC flag "_QueueExpiring" chooses between ending the interface and
                        // recording a reply.
                        if ((Boolean) MDC.get("_QueueExpiring")) {
                            MonitoringManager.interfaceEnd(onlineValue.adapterParameter, true, isTimeout);
                        } else {
                            MonitoringManager.interfaceReply(onlineValue.adapterParameter, isTimeout);
                        }
                    }

                    break;
                }
            } else {
                switch (onlineValue.adapterParameter.getAdapterEvent()) {
                case "request.write":
                    // Synchronous path: the outbound connector fills the reply into
                    // adapterParameter, and any reply error is read from getException afterwards.
                    if (onlineValue.adapterParameter.isResponseSync() && null != onlineValue.adapterParameter.getConnector()) {
                        try {
                            ((OutBoundConnector) onlineValue.adapterParameter.getConnector()).getReply(onlineValue.adapterParameter);

                            final Throwable exception = onlineValue.adapterParameter.getException();

                            // The event is switched before onEvent, so listeners handle this as a
                            // response read.
                            onlineValue.adapterParameter.setAdapterEvent("response.read");

                            if (null == exception) {
                                final String telegramHandlerId = MessageBeans.SINGLETON.adapterManager
                                        .get(onlineValue.adapterParameter.getAdapterId()).getTelegramHandler();

                                if (null != telegramHandlerId) {
                                    TelegramHandler telegramHandler = (TelegramHandler) MessageBeans.SINGLETON.activityManager
                                            .getActivity(telegramHandlerId);

                                    telegramHandler.updateResponseContext(onlineValue.adapterParameter);

                                    // serviceAck follows the telegram handler's isAck verdict; it
                                    // is false when there is no handler or the reply carries an
                                    // exception.
                                    if (!telegramHandler.isAck(onlineValue.adapterParameter)) {
                                        onlineValue.adapterParameter.setServiceAck(false);
                                    } else {
                                        onlineValue.adapterParameter.setServiceAck(true);
                                    }
                                } else {
                                    onlineValue.adapterParameter.setServiceAck(false);
                                }

                                if (this.transactionContextBean.isNoticeServiceResponse()) {
                                    onlineValue.adapterParameter.setReply(true);
                                }
                            } else {
                                onlineValue.adapterParameter.setServiceAck(false);
                            }

                            // Delivers the response.read event, with or without an exception,
                            // before monitoring ends the service.
                            AdapterManagerBean.onEvent(onlineValue.adapterParameter);

                            MonitoringManager.serviceEnd(onlineValue.adapterParameter, null != exception,
                                    (exception instanceof IGateException) ? ((IGateException) exception).timeout : false);

                            if (null != exception) {
                                if (this.transactionContextBean.isNoticeServiceResponse()) {
                                    NoticeResponseMessage noticeResponseMessage = new NoticeResponseMessage(onlineValue.adapterParameter);

                                    noticeResponseMessage.responseStartTimestamp = 1;
                                    noticeResponseMessage.responseEndTimestamp = exception instanceof IGateException && ((IGateException) exception).timeout ? 1 : 0;

                                    this.notice.notice((String) MDC.get("_ClusterPairKey"), noticeResponseMessage);
                                }

                                // Rethrown so that the catch below wraps it as EGCM0079.
                                throw exception;
                            }
                        } catch (Throwable t) {
                            throw new IGateServiceException(t, "EGCM0079", "[EGCM0079] Error on the service {0} : {1}",
                                    new Object[]{TransactionContext.getValue("SID", (String) null), t.getMessage()});
                        }
                    } else if (null != onlineValue.pairKey) {
                        // A pairKey means an asynchronous reply is expected; the request start
                        // time is stored under that key.
                        Date date = onlineValue.adapterParameter.getRequestStartTimestamp();

                        if (null != date) {
                            onlineValue.telegramHandler.updateRequestTimestamp(onlineValue.pairKey, date);
                        }
                    } else if (this.transactionContextBean.isNoServiceResponse()) {
                        // With no service response expected, an empty response.read is built: no
                        // reply, exception, ack or data, and the end time equals the request
                        // start. Listeners therefore still see the request complete.
                        onlineValue.adapterParameter.setAdapterEvent("response.read");
                        onlineValue.adapterParameter.setReply(false);
                        onlineValue.adapterParameter.setException(null);
                        onlineValue.adapterParameter.setServiceAck(false);
                        onlineValue.adapterParameter.setResponseEndTimestamp(onlineValue.adapterParameter.getRequestStartTimestamp());
                        onlineValue.adapterParameter.setResponseData(null);

                        AdapterManagerBean.onEvent(onlineValue.adapterParameter);
                    }

                    break;
                case "response.write":
                    if (!this.transactionContextBean.isAckServiceResponse()) {
                        // A successful response write ends the interface without error or timeout.
                        MonitoringManager.interfaceEnd(onlineValue.adapterParameter, false, false);
                    }

                    break;
                }
            }
        } catch (Throwable t) {
            if (logger.isWarnEnabled()) {
                logger.warn(t.getMessage(), t);
            }

            ExceptionManager.handleException(t);
        }

        return throwable;
    }
}
