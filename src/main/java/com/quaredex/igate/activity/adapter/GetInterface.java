/*
 * Looks up interface metadata by the id in args[1] and stores the result in args[0] for the
 * caller.
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class GetInterface extends AbstractActivity {
	public GetInterface(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws Exception {
		args[0] = MessageBeans.SINGLETON.interfaceManager.get((String) args[1]);

		return 0;
	}
}
