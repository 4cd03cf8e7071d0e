package com.quaredex.igate.queue;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateAdapterException;
import com.quaredex.igate.repository.log.SafMessagePK;
import com.quaredex.igate.repository.meta.Adapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ApplicationContext;

/**
 * 메모리를 이용하는 로컬 아답터 큐
 */
public class MemoryQueue extends AbstractQueue {

    /**
     * IGateInstance의 activated
     */
    private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.queue.LocalQueue");

    /**
     * 로컬 메모리 큐
     */
    protected LinkedBlockingQueue<QueueValue> localQueue;

    /**
     * 리트라이 대상 목록
     */
    protected Set<QueueValue> retryValues;

    /**
     * 리시버 쓰레드
     */
    protected Thread receiver;

    /**
     * @param meta {@link Adapter}
     */
    public MemoryQueue(ApplicationContext applicationConext, Adapter meta) throws IGateAdapterException {
        super(applicationConext, meta);

        setStatus(Status.Down);
        localQueue = new LinkedBlockingQueue<>();

        // Orders retries by lastDelivery, then by identity hash, so distinct entries with equal
        // times stay apart (unless their identity hashes match too) while remove() finds the
        // entry itself.
        retryValues = Collections.synchronizedSet(new TreeSet<>(Comparator.comparingLong((QueueValue v) -> v.lastDelivery).thenComparingInt(System::identityHashCode)));
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.queue.Queue#getMessageCount()
     */
    @Override
    public int getMessageCount() {
        return localQueue.size();
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.queue.AbstractQueue#push(com.quaredex.igate.adapter.AdapterParameter, int)
     */
    @Override
    public void push(AdapterParameter adapterParameter, int priority) throws IGateAdapterException {
        // The size check and the offer are separate steps, so concurrent pushes can briefly go
        // past messageMax.
        if (!(localQueue.size() < messageMax && localQueue.offer(createQueueValue(adapterParameter, priority)))) {
            throw new IGateAdapterException(adapter, "EGRT0119", "[EGRT0119] Error to put on the queue {0} : {1}", new Object[] {adapter.getAdapterId(), "Queue Full"});
        }
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.services.IGateService#doStart()
     */
    @Override
    protected void doStart() throws Exception {
        super.doStart();
        receiver = new Thread(this::runReceiver, getId() + "-Receiver");
        receiver.start();
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.services.IGateService#doStop()
     */
    @Override
    protected void doStop() throws Exception {
        if (null != receiver) {
            receiver.interrupt();
        }
        super.doStop();
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.queue.AbstractQueue#isActivated()
     */
    @Override
    protected final boolean isActivated() {
        return activated;
    }

    /**
     * 수신 쓰레드. 로컬 큐를 폴링하여 메지지를 가져와 Event를 수행 한다.
     */
    protected void runReceiver() {
        receive:
        while(isActive()) {
            long wait = 0;

            // 리트라이 대상 목록 먼저 수행
            for(Object object : retryValues.toArray()) {
                QueueValue queueValue = (QueueValue)object;
                // wait is the time left until this entry's retry is due; for example, with
                // lastDelivery 1000 ms ago and retryInterval 3000, wait is 2000.
                wait = (queueValue.lastDelivery - System.currentTimeMillis()) + retryInterval;
                if(0 >= wait) {
                    retryValues.remove(object);
                    // Entries are taken in lastDelivery order, so a failure stops the pass and the
                    // loop restarts from the oldest retry.
                    if(!execute(queueValue)) {
                        // 오류가 있었을 경우 수행 중이라면 즉시 빠져 나간다.
                        continue receive;
                    }
                } else if(ordered) {
                    // 순서 보장 시 재시도 시점까지 대기한 후 처음부터 다시 수행
                    try {
                        Thread.sleep(wait);
                    } catch(InterruptedException e) {
                        break receive;
                    }
                    continue receive;
                } else {
                    // 재시도 시점까지 남은 시간 동안 로컬 큐를 처리
                    break;
                }
            }

            try {
                // localQueue에서 메세지를 가져온다.
                while(true) {
                    // A positive wait means a retry is pending, so the poll is capped just before
                    // it falls due; otherwise an ordered queue blocks in take until a message
                    // arrives, and an unordered one polls for at least a second, so a retry added
                    // by a failed pool task is seen.
                    QueueValue queueValue = (0L < wait ? localQueue.poll(wait - 1, TimeUnit.MILLISECONDS) : (ordered ? localQueue.take() : localQueue.poll(Math.max(retryInterval, 1000L), TimeUnit.MILLISECONDS)));
                    if(null == queueValue) {
                        break;
                    }

                    // When a retry is pending, only one new message is handled before the loop
                    // goes back to check the retry list.
                    if(!execute(queueValue) || 0 < wait) {
                        break;
                    }
                }
            } catch(InterruptedException e) {
                break;
            }
        }
    }

    /**
     * 쓰레드 풀을 이용해 동시에 처리할 수 있는 갯수 이내로 제한한다. 실행시 {@link #executeQueueValue(QueueValue)} 호출.
     *
     * @param queueValue {@link QueueValue}
     * @return 정상수행된 경우 true
     */
    protected boolean execute(QueueValue queueValue) {
        while(true) {
            try {
                // In unordered mode, the task is handed to the pool and counted as success without
                // waiting for its result.
                if(!ordered) {
                    threadPoolExecutor.execute(() -> executeQueueValue(queueValue));
                    return true;
                }

                try {
                    // In ordered mode, the caller blocks on the result so the next message is not
                    // started until this one finishes.
                    Future<Boolean> future = threadPoolExecutor.submit(() -> executeQueueValue(queueValue));

                    return future.get();
                } catch(InterruptedException | ExecutionException e) {
                    if(e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
                return false;
            } catch(RejectedExecutionException e) {
                // 쓰레드 풀이 꽉찬 경우 잠시 대기한 후 다시 시도한다.
                synchronized(this) {
                    try {
                        // Woken early by notifyAll at the end of executeQueueValue or by push,
                        // otherwise after one second.
                        wait(1000);
                    } catch(InterruptedException e1) {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * queue value 수행
     *
     * @param queueValue 수신된 {@link QueueValue}
     * @return 성공하면 true
     */
    protected boolean executeQueueValue(QueueValue queueValue) {
        QueueTransactionContext online;
        try {
            online = retrieveQueueTransaction(queueValue);
            SafMessagePK safMessagePK = (SafMessagePK)transactionContextBean.getContext("-RunTime-Queue-SafMessageId");

            try {
                AdapterManagerBean.onEvent(online.adapterParameter);

                if(null != safMessagePK) {
                    try {
                        finishSaf(safMessagePK);
                    } catch(Throwable t) {
                        if(logger.isErrorEnabled()) {
                            logger.error(t.getMessage(), t);
                        }
                        ExceptionManager.handleException(t);
                    }
                }
            } catch(Throwable t0) {
                t0 = finishQueueTransaction(queueValue, online, t0);
                if(logger.isWarnEnabled()) {
                    logger.warn(t0.getMessage(), t0);
                }
                ExceptionManager.handleException(t0);
                // Once expired, the message is not retried; it goes to a queue.expired event, and
                // if nothing handles that event it is stored or marked as an expired SAF record.
                if(transactionContextBean.isContext("-RunTime-Queue-Expired")) {
                    String event = online.adapterParameter.getAdapterEvent();
                    online.adapterParameter.setAdapterEvent("queue.expired");

                    if(!AdapterManagerBean.onEvent(online.adapterParameter)) {
                        if(null != safMessagePK) {
                            // SAF MESSAGE로 expire 타입으로 수정
                            expireSaf(safMessagePK);
                        } else {
                            // Restores the original event before saving so the stored message can
                            // be replayed as the original event.
                            online.adapterParameter.setAdapterEvent(event);
                            saveSafMessage(queueValue);
                        }
                    } else if(null != safMessagePK) {
                        // SAF MESSAGE로 expire 타입으로 수정
                        expireSaf(safMessagePK);
                    }
                    return true;
                }

                // A context marked for retry does not use up a delivery attempt.
                if(!transactionContextBean.isContext("-RunTime-Queue-Retry")) {
                    queueValue.deliveryCount++;
                }
                queueValue.lastDelivery = System.currentTimeMillis();

                // Requeued for runReceiver, which retries it once retryInterval has passed since
                // lastDelivery.
                retryValues.add(queueValue);
                return false;
            }
            finishQueueTransaction(queueValue, online, null);
            // 트랜잭션 종료
            return true;
        } catch(Throwable t) {
            if(logger.isWarnEnabled()) {
                logger.warn(t.getMessage(), t);
            }
            ExceptionManager.handleException(t);
        } finally {
            // Releases execute() waiting on a full thread pool as soon as any task finishes.
            synchronized(this) {
                notifyAll();
            }
        }

        return false;
    }
}
