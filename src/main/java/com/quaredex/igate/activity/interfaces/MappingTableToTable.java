package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.IValue;
import com.quaredex.igate.message.Individual;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.valueobject.ValueObjectMessageConverter;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.imanager.message.MessageLog;

/**
 * This activity makes a service request adapter parameter from interface
 * request value objects.
 * <p>
 * A copy of the interface adapter parameter is returned by the first
 * parameter. If the interface-service information has no request mapping id,
 * the interface request data is set as is; otherwise each row
 * ({@link ValueArray}) or the single {@link ValueObject} is mapped to a service
 * value object. Any other request data becomes an empty {@link ValueArray}.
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
 * <td>The fourth parameter. Interface request data.</td>
 * </tr>
 * <tr>
 * <td>{@link AdapterParameter}</td>
 * <td>output</td>
 * <td>The first parameter. Service request adapter parameter.</td>
 * </tr>
 * </table>
 * 
 * @see ParseInterfaceRequest
 * @see com.quaredex.igate.adapter.AdapterParameter
 * 
 */
public class MappingTableToTable extends AbstractActivity {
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
	public MappingTableToTable(Activity activity) {
		super(activity);
	}

	/**
	 * Activity is singleton.
	 */
	public boolean isSingleton() {
		return true;
	}

	/**
	 * Makes service request data by applying mapping table which is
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
		Object interRequest = params[3];

		// shallow copy
		AdapterParameter serviceReq = new AdapterParameter(in);
		// The copy is published before mapping, so the caller sees the service parameter even when
		// mapping fails.
		params[0] = serviceReq;
		
		// Without a mapping id the interface request object itself is handed on, not a copy, and
		// "SID" and the context entries stay untouched.
		if (null == inter.getRequestMappingId()) {
			// direct mapping
			serviceReq.setRequestData(interRequest);
		} else {
			// table mapping
			Service serviceMeta = MessageBeans.SINGLETON.serviceManager
					.get(inter.getPk().getServiceId());
			Adapter serviceAdapter = MessageBeans.SINGLETON.adapterManager
					.get(serviceMeta.getAdapterId());

			// Keeps the previous "SID" so it can be restored in finally whatever the mapping
			// outcome.
			String orgServiceId = (String) this.transactionContextBean.setValue(
					"SID",
					serviceMeta.getServiceId());
			try {
				this.transactionContextBean
						.setContext(
								"-Activity-GetInterfaceProperty",
								in.getInterface());
				this.transactionContextBean
						.setContext(
								"-Activity-GetServiceProperty",
								serviceMeta);

				// Each row is mapped on its own; an empty array yields an empty service array.
				// Elements must be ValueObject, or a ClassCastException stops the loop.
				if (interRequest instanceof ValueArray) {
					ValueArray interRequestArray = (ValueArray) interRequest;
					ValueArray serviceRequestArray = new ValueArray();
					for (Object interRequestValue : interRequestArray) {
						serviceRequestArray
								.add(mapping(in.getInterface(),
										in.getAdapter(),
										serviceMeta,
										serviceAdapter,
										inter.getRequestMappingId(),
										(ValueObject) interRequestValue));
					}
					serviceReq.setRequestData(serviceRequestArray);
				} else if (interRequest instanceof ValueObject) {
					serviceReq.setRequestData(mapping(in.getInterface(),
							in.getAdapter(), serviceMeta, serviceAdapter,
							inter.getRequestMappingId(),
							(ValueObject) interRequest));
				} else {
					// Any other request type, null included, becomes an empty array rather than
					// failing.
					serviceReq.setRequestData(new ValueArray());
				}
				
				// Assumes the request data is an IValue; both ValueArray and the mapped
				// ValueObject are passed to dump this way.
				if (logger.isTraceEnabled()) {
					MessageLog.trace(logger,
							"DGAT0012",
							"[DGAT0012] mapped result : {0}",
							new Object[] { serviceMeta.getServiceId() + " Request\n"
									+ ((IValue) serviceReq.getRequestData()).dump(" ", "") });
				}
			} finally {
				this.transactionContextBean.setValue(
						"SID",
						orgServiceId);
			}
		}
		return 0;
	}

	/** mapping : 1 to 1 */
	protected ValueObject mapping(Interface interfaceMeta, Adapter interAdapter,
			Service serviceMeta, Adapter serviceAdapter, String interMappingId,
			ValueObject requestObject) throws IGateException {
		// A new converter per call, so every row gets its own header and composed value.
		MessageConverter compose = new ValueObjectMessageConverter(
				serviceAdapter, null);
		// Passing null builds a fresh service record instead of adding to an existing one.
		Record header = MessageBeans.SINGLETON.messageBuilder
				.addServiceRequestIndividual(null, compose,
						serviceMeta, logger);
		Record[] source = new Record[] { new ValueObjectMessageConverter(
				interAdapter, requestObject).parseInterfaceRequest(
				interfaceMeta, logger) };
		
		MessageBeans.SINGLETON.messageBuilder.mappingServiceRequest(
				header,
				MessageBeans.SINGLETON.messageBuilder
						.getServiceRequestIndividual(header, compose,
								serviceMeta),
				source,
				new Individual[] { ((RecordImpl) source[0]).getIndividuals()
						.iterator().next() }, interMappingId,
				interfaceMeta, serviceMeta, logger);
		// Composing turns the mapped record into the value object that getComposeValue returns.
		compose.composeServiceRequest(serviceMeta, header, logger);
		return (ValueObject) compose.getComposeValue();
	}
}
