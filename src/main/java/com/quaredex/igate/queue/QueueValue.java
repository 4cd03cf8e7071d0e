package com.quaredex.igate.queue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

/**
 * 큐 데이타
 *
 * @see AbstractQueue.QueueTransactionContext
 */
public class QueueValue implements Externalizable {

    /**
     * 시리얼 버전
     */
    private static final long serialVersionUID = -8049645426855410195L;

    /**
     * 트랜잭션 컨텍스트
     */
    public Map<String, Object> transactionContext;

    /**
     * 큐 값
     */
    public Object value;

    /**
     * 우선순위
     */
    public int priority;

    /**
     * 마지막으로 전달을 시도한 시간
     */
    public long lastDelivery = 0L;

    /**
     * 재시도 횟수
     */
    public int deliveryCount = 0;

    /**
     * 직렬화를 위한 기본 생성자
     */
    public QueueValue() {
    }

    /**
     * @param transactionContext handleMessage 호출시 전달되는 서비스 컨텍스트
     * @param value Event 수행시 필요한 값들
     * @param priority 우선순위
     */
    public QueueValue(Map<String, Object> transactionContext, Object value, int priority) {
        this.transactionContext = transactionContext;
        this.value = value;
        this.priority = priority;
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // lastDelivery and deliveryCount are not written, so a deserialized value starts again at
        // 0 for both.
        out.writeObject(transactionContext);
        out.writeObject(value);
        out.writeInt(priority);
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields must be read in the same order writeExternal writes them.
        transactionContext = (Map<String, Object>)in.readObject();
        value = in.readObject();
        priority = in.readInt();
    }
}
