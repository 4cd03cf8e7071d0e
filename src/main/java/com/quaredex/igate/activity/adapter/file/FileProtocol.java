package com.quaredex.igate.activity.adapter.file;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

/**
 * Stateless dispatcher: the real work is done by the activity named in the adapter property
 * file.activity, looked up on every call.
 */
public class FileProtocol extends AbstractActivity {

	/**
	 * Constructor
	 * 
	 * @param activityMeta ACTIVITY Meta 정보
	 */
    public FileProtocol(Activity activityMeta) {
    	super(activityMeta);
    }

    /**
     * 본 ACTIVITY 가 싱글톤 여부
     * 
     * @return true 이면 싱글톤 ACTIVITY, false 이면 싱글톤이 아닌 ACTIVITY
     */
	public boolean isSingleton() {
    	return true;
    }

	/**
     * ADAPTER 의 file.activity 속성에 지정된 ACTIVITY 로 실행을 위임
     * 
     * @param params ADAPTER 서비스 파라미터 (Parameter Index 0 : TRANSACTION Context, Index 1 : SERVICE Parameter)
     * @return 위임된 ACTIVITY 의 실행 결과
     * @throws Exception 예외처리
     */
	public int execute(Object... params) throws Exception {
		AdapterParameter adapterParameter = (AdapterParameter)params[1];
    	// params are passed through unchanged, so the delegate sees the same context at index 0
    	// and parameter at index 1.
    	return MessageBeans.SINGLETON.activityManager.getActivity(adapterParameter.getAdapter().getProperty("file.activity", (String)null)).execute(params);
	}

}
