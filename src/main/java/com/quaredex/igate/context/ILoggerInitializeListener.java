package com.quaredex.igate.context;

/**
 * iLogger 서비스 처리를 위한 Context Loader 클래스 정의
 */
public class ILoggerInitializeListener extends InitializeListener {
  
    /**
     * This override is the only difference from InitializeListener; it fixes the instance type.
     */
    @Override
    protected String getInstanceType() {
        return "iLogger";
    }
}
