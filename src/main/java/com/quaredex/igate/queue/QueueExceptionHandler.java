package com.quaredex.igate.queue;

import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;

import org.springframework.stereotype.Component;

/**
 * 큐에서 발생한 예외의 재시도 여부를 판단한다.
 */
@Component
public class QueueExceptionHandler {

    /**
     * 빈 이름
     */
    public static final String BEAN = "queueExceptionHandler";

    /**
     * 재시도가 필요한 것인지 여부를 판단한다.
     *
     * @param queue {@link AbstractQueue}
     * @param throwable 전파 오류
     * @return 재시도가 필요한 경우 true
     */
    public boolean needRetry(AbstractQueue queue, Throwable throwable) {
        // The exception is unwrapped first so a wrapped IGateException is still checked by its own
        // code.
        throwable = ExceptionManager.unwrapException(throwable);
        // Anything that is not an IGateException is matched against the empty string and so is
        // never retried.
        switch(throwable instanceof IGateException ? ((IGateException)throwable).code : "") {
            case "EGRT0063":
            case "EGRT0080":
                return true;
            default:
                return false;
        }
    }

}
