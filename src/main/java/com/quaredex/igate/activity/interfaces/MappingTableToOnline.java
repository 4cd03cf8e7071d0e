package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.message.Individual;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.message.valueobject.ValueObjectMessageConverter;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.imanager.message.MessageLog;

/**
 * This activity makes a service request message from an interface request
 * value object, which will be used by the service adapter.
 * <p>
 * If the interface-service information has a request mapping id, the mapping
 * is executed; otherwise the interface request is copied into the service
 * request. The result is returned by the first parameter.
 * <p>
 * The following is used in this activity.
 * <table BORDER CELLPADDING=3 CELLSPACING=0>
 * <tr>
 * <th>Key</th>
 * <th>Source</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>{@link AdapterParameter}</td>
 * <td>input</td>
 * <td>The second parameter. Adapter Parameter.</td>
 * </tr>
 * <tr>
 * <td>{@link InterfaceService}</td>
 * <td>input</td>
 * <td>The third parameter. Interface Service metadata</td>
 * </tr>
 * <tr>
 * <td>request data</td>
 * <td>input</td>
 * <td>The fourth parameter. Interface request value object.</td>
 * </tr>
 * <tr>
 * <td>service request message</td>
 * <td>output</td>
 * <td>The first parameter.</td>
 * </tr>
 * </table>
 * 
 * @see ParseInterfaceRequest
 * @see com.quaredex.igate.adapter.AdapterParameter
 * 
 */
public class MappingTableToOnline extends AbstractActivity {
	/**
	 * reference of TransactionContextBean.
	 */
	protected final TransactionContextBean transactionContextBean = TransactionContextBean
			.getInstance();

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            the {@link Activity} object
	 */
	public MappingTableToOnline(Activity activity) {
		super(activity);
	}

	/**
	 * Activity is singleton.
	 */
	public boolean isSingleton() {
		return true;
	}

	/**
	 * Makes service request message by applying mapping table which is
	 * configured in interface-service information.
	 * <p>
	 * Result data is placed by the first parameter.
	 * 
	 * @param params
	 *            input parameters
	 * 
	 * @see AbstractActivity#execute(java.lang.Object[])
	 */
	public int execute(Object... params) throws Exception {
		AdapterParameter in = (AdapterParameter) params[1];
		InterfaceService inter = (InterfaceService) params[2];

		Interface interfaceMeta = in.getInterface();
		Service serviceMeta = MessageBeans.SINGLETON.serviceManager
				.get(inter.getPk().getServiceId());

		Record[] source = new Record[] { new ValueObjectMessageConverter(
				MessageBeans.SINGLETON.adapterManager.get(interfaceMeta
						.getAdapterId()),
				params[3]).parseInterfaceRequest(
				interfaceMeta, logger) };

		MessageConverter sourceMessageConverter = MessageBeans.SINGLETON
				.createMessageConverter(
						MessageBeans.SINGLETON.adapterManager.get(serviceMeta
								.getAdapterId()), null);

		// The previous "SID" value is kept so the finally block can restore it even when the build
		// or mapping throws.
		String orgServiceId = (String) this.transactionContextBean.setValue(
				"SID",
				serviceMeta.getServiceId());
		try {
			// Both context entries are set before any builder call so the header and mapping steps
			// can read interface and service properties from the transaction context.
			this.transactionContextBean
					.setContext(
							"-Activity-GetInterfaceProperty",
							in.getInterface());
			this.transactionContextBean
					.setContext(
							"-Activity-GetServiceProperty",
							serviceMeta);

			// The header may be null; mappingCreateHeader is then skipped and
			// addServiceRequestIndividual receives the null target.
			Record target = MessageBeans.SINGLETON.messageBuilder
					.createServiceRequestHeader(sourceMessageConverter,
							source, serviceMeta, logger);
			if (null != target) {
				MessageBeans.SINGLETON.messageBuilder.mappingCreateHeader(
						target, serviceMeta, logger);
			}

			Individual[] sourceIndividual = new Individual[source.length];
			// Only the first individual of the parsed interface request is mapped; the array has
			// one slot because source always holds exactly one record.
			sourceIndividual[0] = ((RecordImpl) source[0]).getIndividuals()
					.iterator().next();

			// add individuals
			target = MessageBeans.SINGLETON.messageBuilder
					.addServiceRequestIndividual(target, sourceMessageConverter,
							serviceMeta, logger);
			// Set before the copy or mapping runs, so params[0] already holds the target record if
			// a later step throws.
			params[0] = target;

			Individual targetIndividual = MessageBeans.SINGLETON.messageBuilder
					.getServiceRequestIndividual(target, sourceMessageConverter,
							serviceMeta);

			// A null request mapping id means a direct copy; any non-null id, even an empty one,
			// goes through the mapping table.
			if (null == inter.getRequestMappingId()) {
				MessageBeans.SINGLETON.messageBuilder.copyServiceRequest(
						target, targetIndividual, source, sourceIndividual,
						interfaceMeta, serviceMeta, logger);
			} else {
				MessageBeans.SINGLETON.messageBuilder.mappingServiceRequest(
						target, targetIndividual, source, sourceIndividual,
						inter.getRequestMappingId(), interfaceMeta,
						serviceMeta, logger);
			}
			if (logger.isTraceEnabled()) {
				// The dump is built only when trace is enabled, since dumping the whole record is
				// costly.
				StringBuffer buffer = new StringBuffer(serviceMeta
						.getServiceId()
						+ " Request");
				((RecordImpl) params[0]).dump(buffer, "\n",
						false);
				MessageLog.trace(logger,
						"DGAT0012",
						"[DGAT0012] mapped result : {0}",
						new Object[] { buffer.toString() });
			}
		} finally {
			// Restores the caller's service id so later activities in the same transaction see
			// their own "SID".
			this.transactionContextBean.setValue(
					"SID", orgServiceId);
		}
		return 0;
	}
}
