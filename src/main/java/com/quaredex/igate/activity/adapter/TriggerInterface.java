/*
 * Starts an interface run from an adapter call, but only when the interface's schedule type is 'T'
 * and its disabled flag is not 'Y'. Otherwise it throws EGAT0062 or EGAT0063 with the interface
 * id. A passing call runs the interface through InterfaceTrigger with a trimmed copy of the
 * adapter parameters.
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.InterfaceTrigger;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class TriggerInterface extends AbstractActivity {

	public TriggerInterface(Activity activity) {
		super(activity);
	}

	public boolean isSingleton() {
		return true;
	}

	public int execute(Object... params) throws Exception {
		AdapterParameter adapterParam = (AdapterParameter) params[0];

		if ('T' == adapterParam.getInterface().getScheduleType()) {
			if ('Y' != adapterParam.getInterface().getDisabledYn()) {
				// The copy has its connector, session and request data cleared, so the triggered
				// run starts without the caller's ones; params[1] is passed through as the Boolean
				// flag.
				AdapterParameter triggerAdapterParam = new AdapterParameter(adapterParam);
				triggerAdapterParam.setConnector(null);
				triggerAdapterParam.setSession(null);
				triggerAdapterParam.setRequestData(null);

				InterfaceTrigger.executeInterface(triggerAdapterParam, (Boolean) params[1]);
			} else {
				throw new IGateException("EGAT0063", "[EGAT0063] The interface {0} is disabled", adapterParam.getInterface().getInterfaceId());
			}
		} else {
			throw new IGateException("EGAT0062", "[EGAT0062] The interface {0} is not scheduled as trigger", adapterParam.getInterface().getInterfaceId());
		}

		return 0;
	}

}
