/*
 * Summarises a batch's request rows and passes that summary to another logging activity. The
 * target activity is looked up by id on the first call and cached in loggingActivity, so ids
 * passed on later calls are ignored. Before it is cached, a null id turns the call into a no-op.
 * Any failure while building or logging is written as a warning and swallowed, and the method
 * still returns 0.
 */
package com.quaredex.igate.activity.data;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.rule.activity.Activity;

public class LoggingBatchDetail extends AbstractActivity {
	protected Activity loggingActivity;

	public LoggingBatchDetail(com.quaredex.igate.repository.meta.Activity activity) {
		super(activity);
	}

	public boolean isSingleton() {
		return true;
	}

	public int execute(Object... args) throws IGateException {
		AdapterParameter param = (AdapterParameter) args[0];
		String logCode = (String) args[1];
		String loggingActivityId = (String) args[2];
		if (this.loggingActivity == null) {
			if (loggingActivityId == null)
				return 0;
			this.loggingActivity = MessageBeans.SINGLETON.activityManager.getActivity(loggingActivityId);
		}

		try {
			AdapterParameter loggingParam = makeAdapterParameter(param);
			if (this.logger.isDebugEnabled())
				this.logger.debug("requestData[" + loggingParam.getRequestData() + "] + date["
						+ loggingParam.getRequestStartTimestamp() + "]");
			// The logging activity receives the code, the summary parameter and a null third
			// argument, in that order.
			this.loggingActivity.execute(new Object[] { logCode, loggingParam, null });
		} catch (Throwable t) {
			if (this.logger.isWarnEnabled())
				this.logger.warn(t.getMessage(), t);
		}
		return 0;
	}

	public AdapterParameter makeAdapterParameter(AdapterParameter adapterParameter) {
		AdapterParameter loggingParam = new AdapterParameter(adapterParameter);
		return makeLoggingData(loggingParam);
	}

	/**
	 * For three rows the request data becomes {RecordSize: 3, BeginRecord: row 0, EndRecord: row
	 * 2}. An empty array gives only RecordSize 0, and null source data gives an empty object.
	 */
	public AdapterParameter makeLoggingData(AdapterParameter loggingParam) {
		ValueArray srcData = (ValueArray) loggingParam.getRequestData();
		ValueObject loggingData = new ValueObject();
		if (srcData != null) {
			int size = srcData.size();
			loggingData.put("RecordSize", Integer.valueOf(size));
			if (size > 0) {
				loggingData.put("BeginRecord", srcData.get(0));
				loggingData.put("EndRecord", srcData.get(size - 1));
			}
		}
		loggingParam.setRequestData(loggingData);
		return loggingParam;
	}
}
