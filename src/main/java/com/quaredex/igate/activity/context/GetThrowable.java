/*
 * Activity that copies its second argument into the first slot, so the caller gets back whatever
 * was passed as args[1].
 */
package com.quaredex.igate.activity.context;

import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class GetThrowable extends AbstractActivity {

	public GetThrowable(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws Exception {
		
		args[0] = args[1];
		
		return 0;
	}

}
