/*
 * Activity that builds an interface response header and, when one is produced, fills it by mapping
 * from a single source record.
 */
package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.PropertyContext;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class MakeResponseHeader extends AbstractActivity {

	public MakeResponseHeader(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws Exception {
		
		AdapterParameter adapterParameter = (AdapterParameter)args[1];

		// args[1] is the adapter parameter; the header record, which may be null, is returned to
		// the caller in args[0].
		args[0] = MessageBeans.SINGLETON.messageBuilder.createInterfaceResponseHeader(
				MessageBeans.SINGLETON.createMessageConverter(adapterParameter.getAdapter(), null),
				null, adapterParameter.getInterface(), logger);
		// A null header skips mapping entirely.
		if (null != args[0]) {
			Service service = new Service();
			// A throwaway service meta whose adapter id is the ReplyAdapter runtime option,
			// falling back to the parameter's own adapter id; args[2] is the only source record.
			service.setAdapterId(PropertyContext.getValue("IgtOption.Runtime", "ReplyAdapter", adapterParameter.getAdapterId()));
			
			MessageBeans.SINGLETON.messageBuilder.mappingResponseHeader((Record)args[0], new Record[]{(Record)args[2]},
					adapterParameter.getInterface(), service, logger);
		}
				
		return 0;
	}
}
