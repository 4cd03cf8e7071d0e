/*
 * Creates a new adapter in one POST, together with its interface policy, its service policy and up
 * to two connectors. `regist` parses the request, then `getDefaultValue` loads defaults from the
 * property store into controller fields. The request is then validated and checked for duplicates,
 * and the built objects are inserted in order, with a compensating delete if any insert fails.
 * Finally the services' `afterInserted` hooks run, and their per-instance results are merged and
 * rendered as JSON. The `default_*` fields and `adapterQueueMode` must be filled before
 * `createEntity` reads them. The wizard's `adapter`, `interfacePolicy`, `servicePolicy`,
 * `connector1` and `connector2` slots carry the built objects from `createEntity` to the save and
 * load steps.
 */
package com.quaredex.igate.imanager.adapterwizard;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.imanager.activity.ActivityService;
import com.quaredex.igate.imanager.adapter.AdapterService;
import com.quaredex.igate.imanager.connector.ConnectorService;
import com.quaredex.igate.imanager.instance.InstanceService;
import com.quaredex.igate.imanager.interfacepolicy.InterfacePolicyService;
import com.quaredex.igate.imanager.operation.OperationService;
import com.quaredex.igate.imanager.servicepolicy.ServicePolicyService;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.AdapterOperation;
import com.quaredex.igate.repository.meta.AdapterOperationPK;
import com.quaredex.igate.repository.meta.AdapterProperty;
import com.quaredex.igate.repository.meta.AdapterPropertyPK;
import com.quaredex.igate.repository.meta.AdapterQueueDeploy;
import com.quaredex.igate.repository.meta.AdapterQueueDeployPK;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.ConnectorAdapter;
import com.quaredex.igate.repository.meta.ConnectorAdapterPK;
import com.quaredex.igate.repository.meta.ConnectorDeploy;
import com.quaredex.igate.repository.meta.ConnectorDeployPK;
import com.quaredex.igate.repository.meta.ConnectorProperty;
import com.quaredex.igate.repository.meta.ConnectorPropertyPK;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.InterfacePolicy;
import com.quaredex.igate.repository.meta.InterfacePolicyPK;
import com.quaredex.igate.repository.meta.Operation;
import com.quaredex.igate.repository.meta.ServicePolicy;
import com.quaredex.igate.repository.meta.ServicePolicyPK;
import com.quaredex.imanager.common.property.PropertyService;
import com.quaredex.imanager.controller.BaseController;
import com.quaredex.imanager.controller.NoPrivilegeException;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.PropertyPK;
import com.quaredex.imanager.view.JsonViewResolver;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring MVC controller under `/igate/adapterWizard`; every response goes out through
 * `jsonViewResolver` as a JSON model map rather than a named view.
 */
@Controller
@RequestMapping("/igate/adapterWizard")
public class AdapterWizardController extends BaseController {
	public static final String URI = "/igate/adapterWizard";

	/**
	 * Model key under which validation and duplicate errors are rendered when a request fails.
	 */
	public static final String MODEL_BINDING_RESULT = "bindingResult";

	/**
	 * Renders each model map built in `sendResponse` straight into the servlet response.
	 */
	@Autowired
	@Qualifier("jsonViewResolver")
	protected JsonViewResolver jsonViewResolver;

	@Autowired
	@Qualifier("metaTemplate")
	protected HibernateTemplate hibernateTemplate;

	@Autowired
	protected AdapterService adapterService;
	@Autowired
	protected InterfacePolicyService interfacePolicyService;
	@Autowired
	protected ServicePolicyService servicePolicyService;
	@Autowired
	protected ConnectorService connectorService;
	@Autowired
	protected InstanceService instanceService;
	@Autowired
	protected PropertyService propertyService;
	@Autowired
	protected OperationService operationService;
	@Autowired
	protected ActivityService activityService;

	/**
	 * True when the current authentication holds the authority `ROLE_AdapterWizardEditor`;
	 * matching relies on `SimpleGrantedAuthority` equality on the role string.
	 */
	protected boolean isWritePermitted() {
		return SecurityContextHolder.getContext().getAuthentication().getAuthorities().contains(new SimpleGrantedAuthority("ROLE_AdapterWizardEditor"));
	}

	/**
	 * Guard for write endpoints. `regist` calls it before its `try`, so a `NoPrivilegeException`
	 * leaves the handler instead of being rendered by `makeErrorResponse`.
	 */
	protected void hasWritePermission() {
		if (!isWritePermitted()) {
			throw new NoPrivilegeException("AdapterWizardEditor");
		}
	}

	/**
	 * `sendResponse` takes the success branch only when the return code equals `RESULTCODE_OK`;
	 * any other code builds an error model.
	 */
	public static final String RESULTCODE_OK = "0";
	public static final String RESULTCODE_FAIL = "1";
	public static final String SUCCESS_MSG = "Success";
	public static final String FAIL_MSG = "Fail";

	/**
	 * Pipeline: parse, load defaults, validate, check duplicates, build, insert, run post-insert
	 * hooks, respond. Failed validation or a duplicate stops before anything is built or written.
	 */
	@RequestMapping(path = "/regist", method = RequestMethod.POST)
	public void regist(ModelAndView mav, HttpServletRequest request, @ModelAttribute AdapterWizard entity, HttpServletResponse response, BindingResult bindingResult, Model model) throws Exception {

		hasWritePermission();

		AdapterWizard adapterwizard = null;
		try {
			// The JSON body is tried first. If reading or unmarshalling throws, for example on a
			// form-encoded post, the form-bound `entity` is used instead.
			try {
				adapterwizard = (AdapterWizard) JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), AdapterWizard.class);
			} catch (Throwable t) {

				if (adapterwizard == null) {
					adapterwizard = entity;
				}
			}

			// Must run before `createEntity`, because `createAdapter` and `createConnector` read
			// the default fields and `adapterQueueMode` that this fills.
			getDefaultValue();

			// Both checks add to the same `bindingResult`. The duplicate check runs only after
			// validation left zero errors, so its error count reflects duplicates alone.
			if (validationEntityInfo(adapterwizard, bindingResult)) {
				if (!isExistAdapterWizardEntity(adapterwizard, bindingResult)) {
					createEntity(adapterwizard);
					// Throws when any insert fails, after rolling back what it can; the outer
					// catch then renders that exception as the error.
					saveAdapterWizardInfo(adapterwizard);
					makeResponse(request, response, adapterwizard, loadRequest(adapterwizard));
					return;
				}
			} 
			// Reached when validation or the duplicate check recorded errors; the collected
			// `bindingResult` becomes the error body.
			makeErrorResponse(request, response, bindingResult);
		} catch (Throwable t) {
			// Any failure while building, saving or loading ends here and is logged and rendered
			// through the `Throwable` overload.
			makeErrorResponse(request, response, t);
		}
	}

	/**
	 * Logs the failure, then sends an error model with code `RESULTCODE_FAIL`. A failure while
	 * sending is only logged, so this method never throws.
	 */
	protected void makeErrorResponse(HttpServletRequest request, HttpServletResponse response, Throwable throwable) {
		if (logger.isWarnEnabled()) {
			logger.warn(throwable.getMessage(), throwable);
		}
		try {
			sendErrResponse(request, response, null, 500, RESULTCODE_FAIL, throwable);
		} catch (Throwable t) {
			if (logger.isWarnEnabled()) {
				logger.warn(t.getMessage(), t);
			}
		}
	}

	/**
	 * Error path that carries a throwable; the instance results, message and binding result are
	 * passed as null.
	 */
	protected void sendErrResponse(HttpServletRequest request, HttpServletResponse response, Object entity, int sc, String returnCode, Throwable throwable) throws IOException {
		sendResponse(request, response, entity, null, sc, returnCode, null, throwable, null);
	}

	/**
	 * Same as the throwable overload, but the log shows only the error count, and the errors
	 * themselves go into the model under `bindingResult`.
	 */
	protected void makeErrorResponse(HttpServletRequest request, HttpServletResponse response, BindingResult bindingResult) {
		if (logger.isWarnEnabled()) {
			logger.warn("Result ErrorCount : " + bindingResult.getErrorCount());
		}
		try {
			sendErrResponse(request, response, null, 500, RESULTCODE_FAIL, bindingResult);
		} catch (Throwable t) {
			if (logger.isWarnEnabled()) {
				logger.warn(t.getMessage(), t);
			}
		}
	}

	protected void sendErrResponse(HttpServletRequest request, HttpServletResponse response, Object entity, int sc, String returnCode, BindingResult bindingResult) throws IOException {
		sendResponse(request, response, entity, null, sc, returnCode, null, null, bindingResult);
	}

	/**
	 * Success response carrying the built wizard entity and the merged instance results from
	 * `loadRequest`.
	 */
	protected void makeResponse(HttpServletRequest request, HttpServletResponse response, Object entity, List<InstanceResult> instanceResults) throws Exception {
		sendNormalResponse(request, response, entity, instanceResults, 200, RESULTCODE_OK, SUCCESS_MSG);
	}

	protected void sendNormalResponse(HttpServletRequest request, HttpServletResponse response, Object entity, List<InstanceResult> instanceResults, int sc, String returnCode, String returnMsg)
			throws IOException {
		sendResponse(request, response, entity, instanceResults, sc, returnCode, returnMsg, null, null);
	}

	/**
	 * `LOGLEVEL_NA` is the fallback log level. `ADAPTER_QUEUE_MODE_NONE` is the last-resort queue
	 * mode, and an adapter with it gets no queue deploys.
	 */
	public static final String LOGLEVEL_NA = "N/A";
	public static final char ADAPTER_QUEUE_MODE_NONE = 'X';
	public static final char VALUE_Y = 'Y';
	public static final char VALUE_N = 'N';

	/**
	 * Success puts `object` and `response` into the model; failure puts `error` and/or
	 * `bindingResult`. If rendering throws, a second model holding only that rendering error is
	 * rendered; if that also throws, it is just logged.
	 */
	protected void sendResponse(HttpServletRequest request, HttpServletResponse response, Object entity, List<InstanceResult> instanceResults, int sc, String returnCode, String returnMsg, Throwable throwable, BindingResult bindingResult)
			throws IOException

	{
		Map<String, Object> model = new HashMap<String, Object>();

		try {
			if (returnCode.equals(RESULTCODE_OK)) {

				model.put("object", entity);
				model.put("response", instanceResults);

			} else {

				if (throwable != null) {
					model.put("error", unwrapThrowable(throwable));
				}
				if (bindingResult != null) {
					model.put(MODEL_BINDING_RESULT, bindingResult);
				}
			}

			jsonViewResolver.render(model, request, response);
		} catch (Exception e) {
			if (logger.isWarnEnabled()) {
				logger.warn(e.getMessage(), e);
			}

			try {
				model = new HashMap<String, Object>();

				model.put("error", unwrapThrowable(e));

				jsonViewResolver.render(model, request, response);
			} catch (Exception e1) {
				if (logger.isWarnEnabled()) {
					logger.warn(e1.getMessage(), e1);
				}
			}
		}
	}

	protected String ConnectorPropertyValuePort;

	/**
	 * Defaults overwritten by `getDefaultValue` on each registration and read while building the
	 * adapter and its connectors.
	 */
	protected String default_loglevel;
	protected char default_adapterEndian;
	protected char default_ConnectorAutoStart;
	protected int default_ConnectorTimeout;

	/**
	 * Ids of the properties that hold wizard defaults; each is read under the key
	 * `DEFALUT_PROPERTY_KEY`.
	 */
	public static final String DEFALUT_PROPERTY_ID_LOGLEVEL = "AdapterWizard.LogLevel";
	public static final String DEFALUT_PROPERTY_ID_ADAPTER_ENDIAN = "AdapterWizard.Adapter.Endian";
	public static final String DEFALUT_PROPERTY_ID_ADAPTER_QUEUE_MODE = "AdapterWizard.Adapter.Queuemode";
	public static final String DEFALUT_PROPERTY_ID_CONNECTOR_AUTO_START = "AdapterWizard.Connector.AutoStart";
	public static final String DEFALUT_PROPERTY_ID_CONNECTOR_TIMEOUT = "AdapterWizard.Connector.Timeout";

	/**
	 * Each default falls back when its property is missing: log level `N/A`, endian
	 * `Adapter.ENDIAN_LITTLE`, auto start `Y`, timeout 0. Endian and auto start keep only the
	 * first character, so a stored value must be non-empty.
	 */
	protected void getDefaultValue() {

		default_loglevel = getPropertyValue(DEFALUT_PROPERTY_ID_LOGLEVEL, DEFALUT_PROPERTY_KEY, LOGLEVEL_NA);
		default_adapterEndian = getPropertyValue(DEFALUT_PROPERTY_ID_ADAPTER_ENDIAN, DEFALUT_PROPERTY_KEY, String.valueOf(Adapter.ENDIAN_LITTLE)).charAt(0);
		default_ConnectorAutoStart = getPropertyValue(DEFALUT_PROPERTY_ID_CONNECTOR_AUTO_START, DEFALUT_PROPERTY_KEY, String.valueOf(VALUE_Y)).charAt(0);
		default_ConnectorTimeout = getPropertyValue(DEFALUT_PROPERTY_ID_CONNECTOR_TIMEOUT, DEFALUT_PROPERTY_KEY, 0);

		// Cleared first so modes from an earlier request don't linger. Keys are the property keys,
		// looked up later as `<adapterType>.<transaction>` or `Default`.
		adapterQueueMode.clear();
		List<Property> adapterQueueModeList = getProperties(DEFALUT_PROPERTY_ID_ADAPTER_QUEUE_MODE);
		for (Property propertyQueueMode : adapterQueueModeList) {
			adapterQueueMode.put(propertyQueueMode.getPk().getPropertyKey(), propertyQueueMode.getPropertyValue());
		}
	}

	/**
	 * `CONNECTOR_PROPERTY_VALUE_NA` marks a connector template value to replace: a timeout gets
	 * the default timeout, and `session.max` gets 1.
	 */
	public static final String DEFALUT_PROPERTY_KEY = "Default";
	public static final String CONNECTOR_PROPERTY_KEY_TIMEOUT = "timeout";
	public static final String CONNECTOR_PROPERTY_KEY_RESPONSE = "response";
	public static final String CONNECTOR_PROPERTY_VALUE_NA = "-";
	public static final String CONNECTOR_PROPERTY_KEY_PORT = "port";
	public static final String CONNECTOR_PROPERTY_KEY_SESSION_MAX = "session.max";

	/**
	 * Records every problem in `bindingResult` rather than stopping at the first one. Returns
	 * false when the result holds any error at all, so the client sees the full list at once.
	 */
	protected boolean validationEntityInfo(AdapterWizard entity, BindingResult bindingResult) throws Exception {
		boolean result = true;

		if (StringUtils.isEmpty(entity.getAdapterId())) {
			bindingResult.rejectValue("adapterId", "EMC00020", new Object[] { "adapterId" }, "[EMC00020] {0} is required");
		}

		if (StringUtils.isEmpty(entity.getAdapterCharset())) {
			bindingResult.rejectValue("adapterCharset", "EMC00020", new Object[] { "adapterCharset" }, "[EMC00020] {0} is required");
		}

		if (StringUtils.isEmpty(entity.getMessageType())) {
			bindingResult.rejectValue("messageType", "EMC00020", new Object[] { "messageType" }, "[EMC00020] {0} is required");
		}

		// The telegram handler is optional; only when one is given must it name an existing
		// activity.
		if (!StringUtils.isEmpty(entity.getTelegramHandler())) {
			String telegramHandlerActivityId = entity.getTelegramHandler();
			Activity telegramHandlerActivity = activityService.get(telegramHandlerActivityId);
			if (telegramHandlerActivity == null) {
				bindingResult.reject("EMC00021", MessageFormat.format("[EMC00021] {0} is invalid", String.format("%s (%s)", Activity.class.getSimpleName(), telegramHandlerActivityId)));
			}
		}

		if (StringUtils.isEmpty(entity.getAdapterType())) {
			bindingResult.rejectValue("adapterType", "EMC00020", new Object[] { "adapterType" }, "[EMC00020] {0} is required");
		}

		if (StringUtils.isEmpty(entity.getRequestDirection())) {
			bindingResult.rejectValue("requestDirection", "EMC00020", new Object[] { "requestDirection" }, "[EMC00020] {0} is required");
		}

		// A missing list is reported under `transactions`, and an empty list under
		// `transactionType`.
		if (entity.getTransactions() == null) {
			bindingResult.rejectValue("transactions", "EMC00020", new Object[] { "transactions" }, "[EMC00020] {0} is required");
		} else {
			if (entity.getTransactions().size() == 0) {
				bindingResult.rejectValue("transactionType", "EMC00020", new Object[] { "transactionType" }, "[EMC00020] {0} is required");
			}
		}

		// These look up the operation and activity ids that the property store assigns to this
		// adapter type, direction and transactions, and report any id that has no stored record.
		validationAdapterOperations(entity, bindingResult);
		validationInterfaceOperations(entity, bindingResult);

		validationServiceActivity(entity, bindingResult);

		if (StringUtils.isEmpty(entity.getConnectorId())) {
			bindingResult.rejectValue("connectorId", "EMC00020", new Object[] { "connectorId" }, "[EMC00020] {0} is required");
		}

		if (StringUtils.isEmpty(entity.getConnectorType())) {
			bindingResult.rejectValue("connectorType", "EMC00020", new Object[] { "connectorType" }, "[EMC00020] {0} is required");
		}

		// A `File.External` adapter needs a second connector only when it both receives (`RV`) and
		// sends (`SR` or `SD`). For example, `[RV, SD]` gives a count of 2, so `connector2ndId`
		// and `connector2ndType` are required, while `[SR, SD]` gives 1 and needs no second
		// connector.
		if (!StringUtils.isEmpty(entity.getAdapterType()) && entity.getAdapterType().equals("File.External")) {
			if (entity.getTransactions() != null && entity.getTransactions().size() > 1) {
				int connectorCnt = 0;
				if (entity.getTransactions().contains("RV"))
					connectorCnt++;
				if (entity.getTransactions().contains("SR") || entity.getTransactions().contains("SD"))
					connectorCnt++;
				if (connectorCnt > 1) {
					if (StringUtils.isEmpty(entity.getConnector2ndId())) {
						bindingResult.rejectValue("connector2ndId", "EMC00020", new Object[] { "connector2ndId" }, "[EMC00020] {0} is required");
					}

					if (StringUtils.isEmpty(entity.getConnector2ndType())) {
						bindingResult.rejectValue("connector2ndType", "EMC00020", new Object[] { "connector2ndType" }, "[EMC00020] {0} is required");
					}
				}
			}
		}

		// Errors added by any of the sub-validations above also count here.
		if (bindingResult != null && bindingResult.getErrorCount() > 0) {
			result = false;
		}

		return result;
	}

	/**
	 * Uses the same lookup as `setAdapterOperations`, so each operation id that would be attached
	 * to the adapter is confirmed to exist first; entries with a null value are skipped.
	 */
	protected void validationAdapterOperations(AdapterWizard entity, BindingResult bindingResult) throws Exception {
		List<Property> adapterEventOperaitonlist = getAdapterOperations(entity);

		for (Property property : adapterEventOperaitonlist) {
			String adapterOperationId = property.getPropertyValue();
			if (adapterOperationId != null) {
				Operation interfaceOperation = operationService.get(adapterOperationId);
				if (interfaceOperation == null) {
					bindingResult.reject("EMC00021", MessageFormat.format("[EMC00021] {0} is invalid", String.format("%s (%s)", Operation.class.getSimpleName(), adapterOperationId)));
				}
			}
		}
	}

	/**
	 * `PROPERTY_ID_ADAPTER_EVENT` is extended to `<adapterType>.<direction>[.<transaction>]`, and
	 * each matching property maps an event key to an operation id.
	 */
	public static final String PROPERTY_ID_ADAPTER_PROPERTY = "Property.Adapter.";
	public static final String PROPERTY_ID_ADAPTER_EVENT = "List.AdapterWizard.Event.";

	/**
	 * Properties under this prefix plus the adapter type map transaction codes to operation ids,
	 * plus a `PolicyType` key that names the policy type.
	 */
	public static final String PROPERTY_ID_INTERFACE_POLICY = "AdapterWizard.Interface.policy.";

	/**
	 * Skipped for direction `S`, matching `createEntity`. The first transaction in list order that
	 * has a configured operation wins: with `[AS, SY]` and only `SY` configured, `SY`'s operation
	 * is checked. No configured operation means nothing is checked.
	 */
	protected void validationInterfaceOperations(AdapterWizard entity, BindingResult bindingResult) throws Exception {

		if (!entity.getRequestDirection().equals("S")) {

			String operationId = null;
			for (String transaction : entity.getTransactions()) {

				operationId = getPropertyValue(String.format("%s%s", PROPERTY_ID_INTERFACE_POLICY, entity.getAdapterType()), transaction);
				if (operationId != null) {
					break;
				}
			}

			if (operationId != null) {
				Operation interfaceOperation = operationService.get(operationId);
				if (interfaceOperation == null) {
					bindingResult.reject("EMC00021", MessageFormat.format("[EMC00021] {0} is invalid", String.format("%s (%s)", Operation.class.getSimpleName(), operationId)));
				}
			}
		}
	}

	/**
	 * Properties under this prefix plus the adapter type map transaction codes to activity ids,
	 * plus a `PolicyType` key.
	 */
	public static final String PROPERTY_ID_SERVICE_POLICY = "AdapterWizard.Service.policy.";

	/**
	 * Mirror of `validationInterfaceOperations` for the service side: skipped for direction `R`,
	 * and the activity from the first configured transaction must exist.
	 */
	protected void validationServiceActivity(AdapterWizard entity, BindingResult bindingResult) throws Exception {
		if (!entity.getRequestDirection().equals("R")) {
			String activityId = null;
			for (String transaction : entity.getTransactions()) {
				activityId = getPropertyValue(String.format("%s%s", PROPERTY_ID_SERVICE_POLICY, entity.getAdapterType()), transaction);
				if (activityId != null) {
					break;
				}
			}

			if (activityId != null) {
				Activity serviceActivity = activityService.get(activityId);
				if (serviceActivity == null) {
					bindingResult.reject("EMC00021", MessageFormat.format("[EMC00021] {0} is invalid", String.format("%s (%s)", Activity.class.getSimpleName(), activityId)));
				}
			}
		}
	}

	/**
	 * Applies the same skip rules as `createEntity`, so only objects that would be created are
	 * checked for an existing record. Returns true when any error is present.
	 */
	protected boolean isExistAdapterWizardEntity(AdapterWizard entity, BindingResult bindingResult) throws Exception {
		boolean exist = false;

		// The built-object slots start empty here; `createEntity` fills them after this check
		// passes.
		entity.adapter = null;
		entity.interfacePolicy = null;
		entity.servicePolicy = null;
		entity.connector1 = null;
		entity.connector2 = null;

		if (!StringUtils.isEmpty(entity.getAdapterId())) {
			if (isExistAdapter(entity.getAdapterId())) {
				entity.adapter = null;
				bindingResult.reject("EMC00022", MessageFormat.format("[EMC00022] {0} is duplicated", String.format("%s (%s)", Adapter.class.getSimpleName(), entity.getAdapterId())));
			}
		}

		// A policy key exists only when `PolicyType` is configured for the adapter type; without
		// one there is no policy to collide with.
		if (!entity.getRequestDirection().equals("S")) {
			InterfacePolicyPK pk = createInterfacePolicyPK(entity);
			if (pk != null) {
				if (isExistInterfacePolicy(pk)) {
					entity.interfacePolicy = null;
					bindingResult.reject("EMC00022", MessageFormat.format("[EMC00022] {0} is duplicated", String.format("%s (%s)", InterfacePolicy.class.getSimpleName(), pk.toString())));
				}
			}
		}

		if (!entity.getRequestDirection().equals("R")) {
			ServicePolicyPK pk = createServicePolicyPK(entity);
			if (pk != null) {
				if (isExistServicePolicy(pk)) {
					entity.servicePolicy = null;
					bindingResult.reject("EMC00022", MessageFormat.format("[EMC00022] {0} is duplicated", String.format("%s (%s)", ServicePolicy.class.getSimpleName(), pk.toString())));
				}
			}
		}

		if (!StringUtils.isEmpty(entity.getConnectorId())) {
			if (isExistConnector(entity.getConnectorId())) {
				entity.connector1 = null;
				bindingResult.reject("EMC00022", MessageFormat.format("[EMC00022] {0} is duplicated", String.format("%s (%s)", Connector.class.getSimpleName(), entity.getConnectorId())));
			}
		}

		// `connector2ndId` is checked whenever it is present, even when validation did not require
		// it.
		if (!StringUtils.isEmpty(entity.getConnector2ndId())) {
			if (isExistConnector(entity.getConnector2ndId())) {
				entity.connector2 = null;
				bindingResult.reject("EMC00022", MessageFormat.format("[EMC00022] {0} is duplicated", String.format("%s (%s)", Connector.class.getSimpleName(), entity.getConnector2ndId())));
			}
		}

		if (bindingResult != null && bindingResult.getErrorCount() > 0) {
			exist = true;
		}

		return exist;
	}

	/**
	 * Builds each object into its slot on the entity for `saveAdapterWizardInfo` and
	 * `loadRequest`. Direction `B` gets both policies, `S` only the service policy, and `R` only
	 * the interface policy.
	 */
	protected void createEntity(AdapterWizard entity) throws Exception {
		entity.adapter = null;
		entity.interfacePolicy = null;
		entity.servicePolicy = null;
		entity.connector1 = null;
		entity.connector2 = null;

		if (!StringUtils.isEmpty(entity.getAdapterId())) {
			entity.adapter = createAdapter(entity);
		}

		if (!entity.getRequestDirection().equals("S")) {
			InterfacePolicyPK pk = createInterfacePolicyPK(entity);
			if (pk != null) {
				entity.interfacePolicy = createInterfacePolicy(pk, entity);
			}
		}

		if (!entity.getRequestDirection().equals("R")) {
			ServicePolicyPK pk = createServicePolicyPK(entity);
			if (pk != null) {
				entity.servicePolicy = createServicePolicy(pk, entity);
			}
		}

		if (!StringUtils.isEmpty(entity.getConnectorId())) {
			entity.connector1 = createConnector(entity, entity.getConnectorId());
		}

		// A given second connector id is built even when validation did not require it;
		// `createConnector` takes that connector's name and type from the second-connector fields.
		if (!StringUtils.isEmpty(entity.getConnector2ndId())) {
			entity.connector2 = createConnector(entity, entity.getConnector2ndId());
		}
	}

	/**
	 * Existence checks: a record counts as existing when its service returns non-null for the id
	 * or key.
	 */
	protected boolean isExistAdapter(String id) {
		return adapterService.get(id) != null;
	}

	protected boolean isExistConnector(String id) {
		return connectorService.get(id) != null;
	}

	protected boolean isExistInterfacePolicy(InterfacePolicyPK pk) {
		return interfacePolicyService.get(pk) != null;
	}

	protected boolean isExistServicePolicy(ServicePolicyPK pk) {
		return servicePolicyService.get(pk) != null;
	}

	protected List<Property> getProperties(String propertyId) {
		return propertyService.getProperties(propertyId, true);
	}

	/**
	 * Returns null when the property is absent; callers treat null as "not configured" and move on
	 * to the next transaction.
	 */
	protected String getPropertyValue(String propertyId, String propertyKey) {
		return propertyService.getProperty(propertyId, propertyKey, null);
	}

	protected String getPropertyValue(String propertyId, String propertyKey, String defaultValue) {
		return propertyService.getProperty(propertyId, propertyKey, defaultValue);
	}

	/**
	 * Integer variant used for the connector timeout default.
	 */
	protected int getPropertyValue(String propertyId, String propertyKey, int defaultValue) {
		return propertyService.getProperty(propertyId, propertyKey, defaultValue);
	}

	/**
	 * Saves the objects `createEntity` left on the entity; empty slots are skipped.
	 */
	protected boolean saveAdapterWizardInfo(AdapterWizard entity) throws Exception {
		return saveAdapterWizardInfo(entity.adapter, entity.interfacePolicy, entity.servicePolicy, entity.connector1, entity.connector2);
	}

	/**
	 * Inserts adapter, interface policy, service policy, connector1 and connector2 in that order.
	 * Every insert is attempted even after one fails, and only the first exception is kept.
	 */
	protected boolean saveAdapterWizardInfo(Adapter adapter, InterfacePolicy interfacePolicy, ServicePolicy servicePolicy, Connector connector1, Connector connector2) throws Exception {
		boolean saveSuccess = false;

		Exception exception = null;
		String exceptionMessage = "";

		try {
			if (adapter != null) {
				adapterService.insert(adapter);
			}
		} catch (Exception e) {
			if (exception == null) {
				exception = e;
			}
		}

		try {
			if (interfacePolicy != null) {
				interfacePolicyService.insert(interfacePolicy);
			}
		} catch (Exception e) {
			if (exception == null) {
				exception = e;
			}
		}

		try {
			if (servicePolicy != null) {
				servicePolicyService.insert(servicePolicy);
			}
		} catch (Exception e) {
			if (exception == null) {
				exception = e;
			}
		}

		try {
			if (connector1 != null) {
				connectorService.insert(connector1);
			}
		} catch (Exception e) {
			if (exception == null) {
				exception = e;
			}
		}

		try {
			if (connector2 != null) {
				connectorService.insert(connector2);
			}
		} catch (Exception e) {
			if (exception == null) {
				exception = e;
			}
		}

		if (exception != null) {
			exceptionMessage = exception.getMessage();
			if (logger.isWarnEnabled()) {
				logger.warn(exception.getMessage(), exception);
			}
		}

		// True only when no exception was recorded.
		saveSuccess = exception == null;

		// On failure, all five objects are passed to the delete, including ones whose insert
		// failed; a failure during the delete is only logged.
		if (!saveSuccess) {
			try {

				deleteAdapterWizardInfo(adapter, interfacePolicy, servicePolicy, connector1, connector2);
			} catch (Exception t) {
				if (logger.isWarnEnabled()) {
					logger.warn(t.getMessage(), t);
				}
			}

			// Rethrows the first insert exception, so the caller sees the cause of the failed
			// insert rather than any delete error.
			throw exception;
		}

		return saveSuccess;
	}

	protected boolean deleteAdapterWizardInfo(AdapterWizard entity) throws Exception {
		return deleteAdapterWizardInfo(entity.adapter, entity.interfacePolicy, entity.servicePolicy, entity.connector1, entity.connector2);
	}

	/**
	 * Deletes in reverse insert order, connectors first and the adapter last. As with saving,
	 * every delete is attempted and the first exception is kept.
	 */
	protected boolean deleteAdapterWizardInfo(Adapter adapter, InterfacePolicy interfacePolicy, ServicePolicy servicePolicy, Connector connector1, Connector connector2) throws Exception {
		boolean deleteSuccess = false;

		Exception exception = null;
		String exceptionMessage = "";

		try {
			if (connector2 != null) {
				connectorService.delete(connector2);
			}
		} catch (Exception e) {
			if (exception == null) {
				exception = e;
			}
		}

		try {
			if (connector1 != null) {
				connectorService.delete(connector1);
			}
		} catch (Exception e) {
			if (exception == null) {
				exception = e;
			}
		}

		try {
			if (servicePolicy != null) {
				servicePolicyService.delete(servicePolicy);
			}
		} catch (Exception e) {
			if (exception == null) {
				exception = e;
			}
		}

		try {
			if (interfacePolicy != null) {
				interfacePolicyService.delete(interfacePolicy);
			}
		} catch (Exception e) {
			if (exception == null) {
				exception = e;
			}
		}

		try {
			if (adapter != null) {
				adapterService.delete(adapter);
			}
		} catch (Exception e) {
			if (exception == null) {
				exception = e;
			}
		}

		if (exception != null) {
			exceptionMessage = exception.getMessage();
			if (logger.isWarnEnabled()) {
				logger.warn(exception.getMessage(), exception);
			}
		}

		// The kept exception is rethrown only when its message is non-empty; otherwise it is just
		// logged and the method returns true.
		if (StringUtils.isNotEmpty(exceptionMessage)) {
			deleteSuccess = false;
			throw exception;
		} else {
			deleteSuccess = true;
		}

		return deleteSuccess;
	}

	/**
	 * Runs `afterInserted` for each saved object and reads the `response` entry from the shared
	 * model map after each call. The adapter's list also seeds `results`, and every list goes into
	 * `subResults`. If a hook throws, the remaining hooks are skipped, and one failed entry per
	 * transaction or log instance is added, carrying the error.
	 */
	protected List<InstanceResult> loadRequest(AdapterWizard entity) throws Exception {
		List<InstanceResult> results = new LinkedList<>();

		List<List<InstanceResult>> subResults = new LinkedList<>();

		ExtendedModelMap modelMap = new ExtendedModelMap();
		results.clear();

		try {
			if (entity.adapter != null) {
				adapterService.afterInserted(entity.adapter, modelMap);
				results.addAll((List<InstanceResult>) modelMap.get("response"));
				subResults.add((List<InstanceResult>) modelMap.get("response"));
			}
			if (entity.interfacePolicy != null) {
				interfacePolicyService.afterInserted(entity.interfacePolicy, modelMap);
				subResults.add((List<InstanceResult>) modelMap.get("response"));
			}
			if (entity.servicePolicy != null) {
				servicePolicyService.afterInserted(entity.servicePolicy, modelMap);
				subResults.add((List<InstanceResult>) modelMap.get("response"));
			}
			if (entity.connector1 != null) {
				connectorService.afterInserted(entity.connector1, modelMap);
				subResults.add((List<InstanceResult>) modelMap.get("response"));
			}
			if (entity.connector2 != null) {
				connectorService.afterInserted(entity.connector2, modelMap);
				subResults.add((List<InstanceResult>) modelMap.get("response"));
			}
		} catch (Throwable th) {
			if (logger.isWarnEnabled()) {
				logger.warn(th.getMessage(), th);
			}

			// Ids of the instances of type `T` or `L`, which are given a failed entry each.
			List<String> instanceIdTrxLogs = getInstanceIdTrxLogIds();

			List<InstanceResult> instanceResults = new LinkedList<>();
			// An `IGateException` contributes only its message; any other throwable contributes
			// `toString()`, which includes the class name.
			String response = th instanceof IGateException ? th.getMessage() : th.toString();
			for (String instanceId : instanceIdTrxLogs) {
				InstanceResult instanceResult = new InstanceResult();

				instanceResult.setInstanceId(instanceId);
				instanceResult.setResponse(response);
				instanceResult.setSuccess(false);

				instanceResults.add(instanceResult);
			}

			subResults.add(instanceResults);
		}

		// With no adapter result, for example when the adapter hook threw, the main list is seeded
		// with one unanswered failed entry per instance, so the merge has rows to write into.
		if (results.size() == 0) {

			defaultInstanceIdTrxLogs(results);
		}

		mergeInstanceResult(results, subResults);

		return results;
	}

	/**
	 * Appends one entry per `T` or `L` instance, marked failed and with a null response.
	 */
	public void defaultInstanceIdTrxLogs(List<InstanceResult> results) {
		List<String> instanceIdTrxLogs = getInstanceIdTrxLogIds();

		for (String instanceId : instanceIdTrxLogs) {
			InstanceResult instanceResult = new InstanceResult();

			instanceResult.setInstanceId(instanceId);
			instanceResult.setResponse(null);
			instanceResult.setSuccess(false);

			results.add(instanceResult);
		}
	}

	/**
	 * Lists all instances and keeps those of type `T` or `L`. If listing throws, the error is
	 * logged and whatever was collected so far is returned.
	 */
	public List<Instance> getInstanceIdTrxLogs() {

		List<Instance> resultInstanceIdTrxLogs = new LinkedList<>();
		try {

			List<Instance> instanceList = instanceService.list(new Instance());
			for (Instance instance : instanceList) {
				if (instance.getInstanceType() == 'T' || instance.getInstanceType() == 'L') {
					resultInstanceIdTrxLogs.add(instance);
				}
			}
		} catch (Exception e) {
			if (logger.isWarnEnabled()) {
				logger.warn(e.getMessage(), e);
			}
		}
		return resultInstanceIdTrxLogs;
	}

	/**
	 * Maps the filtered instances to their ids, keeping their order.
	 */
	public List<String> getInstanceIdTrxLogIds() {
		List<Instance> instanceIdTrxLogs = getInstanceIdTrxLogs();

		List<String> instanceIdTrxLogIds = new LinkedList<>();
		for (Instance instance : instanceIdTrxLogs) {
			if (instance.getInstanceType() == 'T' || instance.getInstanceType() == 'L') {
				instanceIdTrxLogIds.add(instance.getInstanceId());
			}
		}

		return instanceIdTrxLogIds;
	}

	/**
	 * Folds failures from every sub-result into the main list by instance id; successful
	 * sub-entries never change anything. The first failure message sticks. If `A` starts
	 * successful and the interface-policy result has `A` failed with `X`, `A` becomes failed with
	 * `X`. A later `A` failure with `Y` leaves `X` in place.
	 */
	public void mergeInstanceResult(List<InstanceResult> mainResult, List<List<InstanceResult>> subResults) {
		Map<String, InstanceResult> resultMap = new HashMap<>();

		for (InstanceResult instanceResult : mainResult) {
			resultMap.put(instanceResult.getInstanceId(), instanceResult);
		}

		for (List<InstanceResult> resultList : subResults) {
			for (InstanceResult instanceResult : resultList) {
				if (!instanceResult.isSuccess()) {
					InstanceResult merged = resultMap.get(instanceResult.getInstanceId());

					// Fills in a message for an entry that is already failed but has no text, such
					// as a seeded entry with a null response.
					if (!merged.isSuccess() && StringUtils.isEmpty(merged.getResponse())) {
						merged.setResponse(instanceResult.getResponse());
					}

					// Turns a successful entry into a failure and takes the failing response.
					if (!instanceResult.isSuccess() && merged.isSuccess() != instanceResult.isSuccess()) {
						merged.setSuccess(instanceResult.isSuccess());
						merged.setResponse(instanceResult.getResponse());
					}
				}
			}
		}

		// Copies the merged state back onto each main entry, so entries that share an instance id
		// end up with the same values.
		for (InstanceResult instanceResult : mainResult) {
			InstanceResult merged = resultMap.get(instanceResult.getInstanceId());
			instanceResult.setSuccess(merged.isSuccess());
			instanceResult.setResponse(merged.getResponse());
		}
	}

	/**
	 * `PROPERTY_KEY_POLICYTYPE` is the key for the policy type in the interface and service policy
	 * properties. The connector prefix plus a type, with an optional `.X25` or `.Tcp` suffix,
	 * names the connector property templates.
	 */
	public static final String PROPERTY_KEY_POLICYTYPE = "PolicyType";
	public static final String PROPERTY_ID_CONNECTOR_PROPERTY = "Property.Connector.";
	public static final String PROPERTY_ID_X25 = ".X25";
	public static final String PROPERTY_ID_TCP = ".Tcp";

	/**
	 * The adapter's type comes from the wizard's `messageType`, not its `adapterType`, so the
	 * adapter property templates are looked up by message type.
	 */
	protected Adapter createAdapter(AdapterWizard entity) {
		Adapter newAdapter = new Adapter();

		newAdapter.setAdapterId(entity.getAdapterId());
		newAdapter.setAdapterType(entity.getMessageType());
		newAdapter.setAdapterName(entity.getAdapterName());
		newAdapter.setCharset(entity.getAdapterCharset());
		newAdapter.setEndian(default_adapterEndian);
		newAdapter.setQueueLogLevel(default_loglevel);

		if (StringUtils.isNotEmpty(entity.getTelegramHandler())) {
			newAdapter.setTelegramHandler(entity.getTelegramHandler());
		}

		if (StringUtils.isNotEmpty(entity.getRequestStructure())) {
			newAdapter.setRequestStructure(entity.getRequestStructure());
		}

		if (StringUtils.isNotEmpty(entity.getResponseStructure())) {
			newAdapter.setResponseStructure(entity.getResponseStructure());
		}

		// The queue mode must be set before the queue deploys, because `setAdapterQueueDeploies`
		// skips deploys when the mode is `X`.
		setAdapterQueueMode(newAdapter, entity);

		setAdatperProperies(newAdapter, entity.getAdapterProperties(), entity);

		setAdapterOperations(newAdapter, entity);

		setAdapterQueueDeploies(newAdapter, entity.getInstanceDeploies());

		return newAdapter;
	}

	/**
	 * Queue mode per `<adapterType>.<transaction>` key, plus an optional `Default` entry;
	 * `getDefaultValue` refills it on each registration.
	 */
	protected Map<String, String> adapterQueueMode = new HashMap<String, String>();

	/**
	 * The first transaction with an entry `<adapterType>.<transaction>` decides the mode.
	 * Otherwise the `Default` entry decides, and failing both the mode is `X`. For example, type
	 * `Online` with transactions `[SY]` and an entry `Online.SY` takes that value's first
	 * character.
	 */
	protected void setAdapterQueueMode(Adapter adapter, AdapterWizard entity) {
		if (entity.getTransactions().size() > 0) {
			for (String transaction : entity.getTransactions()) {
				String propertyQueueModeValue = adapterQueueMode.get(String.format("%s.%s", entity.getAdapterType(), transaction));

				if (propertyQueueModeValue != null) {
					adapter.setQueueMode(propertyQueueModeValue.charAt(0));
					return;
				}
			}
		}

		String defaultQueueModeValue = StringUtils.defaultString(adapterQueueMode.get(DEFALUT_PROPERTY_KEY), String.valueOf(ADAPTER_QUEUE_MODE_NONE));
		adapter.setQueueMode(defaultQueueModeValue.charAt(0));
	}

	/**
	 * Adds one deploy per instance id, keyed by adapter and instance, unless the queue mode is
	 * `X`. Repeated instance ids collapse into one entry in the map.
	 */
	protected void setAdapterQueueDeploies(Adapter adapter, List<String> instanceDeploies) {
		if (instanceDeploies == null) {
			instanceDeploies = new LinkedList<>();
		}

		adapter.setAdapterQueueDeploy(new HashMap<>());
		if (adapter.getQueueMode() != ADAPTER_QUEUE_MODE_NONE) {
			for (String instanceId : instanceDeploies) {
				AdapterQueueDeploy adapterQueueDeploy = new AdapterQueueDeploy();
				adapterQueueDeploy.setPk(new AdapterQueueDeployPK(adapter.getAdapterId(), instanceId));
				adapterQueueDeploy.setAdapter(adapter);
				adapter.getAdapterQueueDeploy().put(adapterQueueDeploy.getPk(), adapterQueueDeploy);
			}
		}
	}

	/**
	 * First collects, for every transaction, `List.AdapterWizard.Event.<type>.<dir>.<trx>`. If
	 * that finds nothing, it falls back to `<type>.<dir>`, where `B` expands to both `R` and `S`.
	 * For example, type `Online`, direction `B`, `[SY]` tries `Online.B.SY`, then `Online.R` and
	 * `Online.S`. A null direction yields an empty list.
	 */
	protected List<Property> getAdapterOperations(AdapterWizard entity) {
		List<Property> adapterEventOperaitonlist = new LinkedList<Property>();

		List<String> transactions = entity.getTransactions();
		List<String> reqDirections = new LinkedList<String>();

		if (entity.getRequestDirection() != null) {
			reqDirections.add(entity.getRequestDirection());
		}

		if (entity.getRequestDirection() != null) {
			for (String reqDirect : reqDirections) {
				for (String transtype : transactions) {
					List<Property> propertyeventlist = getProperties(String.format("%s%s.%s.%s", PROPERTY_ID_ADAPTER_EVENT, entity.getAdapterType(), reqDirect, transtype));
					adapterEventOperaitonlist.addAll(propertyeventlist);
				}
			}

			if (adapterEventOperaitonlist.size() < 1) {
				if (entity.getRequestDirection().equals("B")) {
					reqDirections.clear();
					reqDirections.add("R");
					reqDirections.add("S");
				}
				for (String reqDirect : reqDirections) {
					List<Property> propertyeventlist = getProperties(String.format("%s%s.%s", PROPERTY_ID_ADAPTER_EVENT, entity.getAdapterType(), reqDirect));
					adapterEventOperaitonlist.addAll(propertyeventlist);
				}
			}
		}

		return adapterEventOperaitonlist;
	}

	/**
	 * Each event property becomes an enabled operation keyed by the lower-cased property key. When
	 * two properties lower-case to the same key, the later one replaces the earlier.
	 */
	protected void setAdapterOperations(Adapter adapter, AdapterWizard entity) {
		adapter.setAdapterOperation(new HashMap<>());

		List<Property> adapterEventOperaitonlist = getAdapterOperations(entity);

		for (Property property : adapterEventOperaitonlist) {
			AdapterOperation adapterOperation = new AdapterOperation();
			adapterOperation.setPk(new AdapterOperationPK(adapter.getAdapterId(), property.getPk().getPropertyKey().toLowerCase()));
			adapterOperation.setOperationId(property.getPropertyValue());
			adapterOperation.setDisabledYn(VALUE_N);
			adapter.getAdapterOperation().put(adapterOperation.getPk(), adapterOperation);
		}
	}

	/**
	 * Templates under `Property.Adapter.<messageType>` split into required and optional. Required
	 * templates are copied with their default value, cipher and description. A user value
	 * overwrites a required entry, or creates an entry only when its key matches an optional
	 * template; keys matching no template are dropped.
	 */
	protected void setAdatperProperies(Adapter adapter, List<AdapterProperty> list, AdapterWizard adapterWizard) {
		Map<String, String> entityAdapterProperties = new HashMap<>();

		if (list == null) {
			list = new LinkedList<>();
		}

		for (AdapterProperty item : list) {
			entityAdapterProperties.put(item.getPk().getPropertyKey(), item.getPropertyValue());
		}

		adapter.setAdapterProperty(new HashMap<>());
		String adapterPropertyId = String.format("%s%s", PROPERTY_ID_ADAPTER_PROPERTY, adapter.getAdapterType());
		List<Property> propertylist = getProperties(adapterPropertyId);

		List<Property> propertyRequireNoList = new LinkedList<>();
		for (Property property : propertylist) {
			if (VALUE_Y == property.getRequireYn()) {
				AdapterProperty adapterProperty = new AdapterProperty();
				adapterProperty.setPk(new AdapterPropertyPK(adapter.getAdapterId(), property.getPk().getPropertyKey()));
				adapterProperty.setCipher(VALUE_Y == property.getCipherYn());
				adapterProperty.setRequire(VALUE_Y == property.getRequireYn());
				adapterProperty.setPropertyDesc(property.getPropertyDesc());
				adapterProperty.setPropertyValue(property.getPropertyValue());
				adapter.getAdapterProperty().put(adapterProperty.getPk(), adapterProperty);
			} else {
				propertyRequireNoList.add(property);
			}
		}

		if (entityAdapterProperties.size() > 0) {
			Set<String> keylist = entityAdapterProperties.keySet();
			for (String key : keylist) {

				AdapterPropertyPK pk = new AdapterPropertyPK(adapter.getAdapterId(), key);
				AdapterProperty ap = adapter.getAdapterProperty().get(pk);
				if (ap == null) {
					Property ckProperty = new Property();
					ckProperty.setPk(new PropertyPK(adapterPropertyId, key));
					for (Property propertyRequireNoItem : propertyRequireNoList) {
						// Compares primary keys built from the template id and the user key, so
						// only keys defined under this adapter type's templates are accepted.
						if (propertyRequireNoItem.getPk().equals(ckProperty.getPk())) {
							ap = new AdapterProperty();
							ap.setPk(new AdapterPropertyPK(adapter.getAdapterId(), key));
							break;
						}
					}
				}

				if (ap != null) {
					ap.setPropertyValue(entityAdapterProperties.get(key));
					adapter.getAdapterProperty().put(ap.getPk(), ap);
				}
			}
		}

		// Only `Online.External` adapters get the `response.synchronous` handling.
		if (adapterWizard.getAdapterType().equals("Online.External")) {
			addExternalAdapterProperties(adapter, propertyRequireNoList, adapterWizard);
		}
	}

	/**
	 * Builds `response.synchronous` as `true` when the first transaction is `SY` and `false`
	 * otherwise, leaving the value unset when there are no transactions. An existing entry under
	 * that key is replaced by the new one. Otherwise the new entry is added only if the optional
	 * templates define `response.synchronous` under the same template id.
	 */
	protected void addExternalAdapterProperties(Adapter adapter, List<Property> propertyRequireNoList, AdapterWizard adapterWizard) {
		AdapterPropertyPK apResponseSyncPK = new AdapterPropertyPK(adapter.getAdapterId(), "response.synchronous");
		AdapterProperty apCheckResponseSync = adapter.getAdapterProperty().get(apResponseSyncPK);
		if (apCheckResponseSync != null) {
			apCheckResponseSync.setPk(apResponseSyncPK);
		}

		AdapterProperty adapterPropertyResponseSync = new AdapterProperty();

		if (adapterWizard.getTransactions().size() > 0) {
			String transaction = adapterWizard.getTransactions().get(0);

			if (adapterPropertyResponseSync != null) {
				if (transaction.equals("SY")) {
					adapterPropertyResponseSync.setPropertyValue(Boolean.TRUE.toString());
				} else {
					adapterPropertyResponseSync.setPropertyValue(Boolean.FALSE.toString());
				}
				adapterPropertyResponseSync.setPk(apResponseSyncPK);
			}
		}

		if (apCheckResponseSync != null) {
			adapter.getAdapterProperty().put(adapterPropertyResponseSync.getPk(), adapterPropertyResponseSync);
		} else {
			if (propertyRequireNoList.size() > 0) {
				Property ckProperty = new Property();
				ckProperty.setPk(new PropertyPK(propertyRequireNoList.get(0).getPk().getPropertyId(), "response.synchronous"));
				ckProperty.setPropertyValue(Boolean.FALSE.toString());
				for (Property propertyRequireNoItem : propertyRequireNoList) {
					if (propertyRequireNoItem.getPk().equals(ckProperty.getPk())) {
						adapter.getAdapterProperty().put(adapterPropertyResponseSync.getPk(), adapterPropertyResponseSync);
						return;
					}
				}
			}
		}
	}

	/**
	 * Pairs the adapter id with the configured `PolicyType`. Null when no type is configured,
	 * which skips the interface policy in both the duplicate check and creation.
	 */
	protected InterfacePolicyPK createInterfacePolicyPK(AdapterWizard entity) {
		InterfacePolicyPK interfacePolicyPK = null;

		String interfaceType = getPropertyValue(String.format("%s%s", PROPERTY_ID_INTERFACE_POLICY, entity.getAdapterType()), PROPERTY_KEY_POLICYTYPE);

		if (!StringUtils.isEmpty(interfaceType)) {
			interfacePolicyPK = new InterfacePolicyPK(entity.getAdapterId(), interfaceType);
		}

		return interfacePolicyPK;
	}

	/**
	 * Chooses the operation exactly as `validationInterfaceOperations` does, and may leave it null
	 * when no transaction is configured. Types other than `Online` and `Online.External` are also
	 * pinned to the first deploy instance.
	 */
	protected InterfacePolicy createInterfacePolicy(InterfacePolicyPK pk, AdapterWizard entity) {
		InterfacePolicy newInterfacePolicy = null;

		if (pk != null) {
			String operationId = null;
			for (String transaction : entity.getTransactions()) {
				operationId = getPropertyValue(String.format("%s%s", PROPERTY_ID_INTERFACE_POLICY, entity.getAdapterType()), transaction);
				if (operationId != null) {
					break;
				}
			}

			newInterfacePolicy = new InterfacePolicy();
			newInterfacePolicy.setPk(pk);
			newInterfacePolicy.setOperationId(operationId);
			if (!entity.getAdapterType().equals("Online") && !entity.getAdapterType().equals("Online.External")) {
				if (entity.getInstanceDeploies() != null && entity.getInstanceDeploies().size() > 0) {
					newInterfacePolicy.setInstanceId(entity.getInstanceDeploies().get(0));
				}
			}

		}

		return newInterfacePolicy;
	}

	/**
	 * Same as the interface policy key, built from the service policy `PolicyType`.
	 */
	protected ServicePolicyPK createServicePolicyPK(AdapterWizard entity) {
		ServicePolicyPK servicePolicyPK = null;

		String serviceType = getPropertyValue(String.format("%s%s", PROPERTY_ID_SERVICE_POLICY, entity.getAdapterType()), PROPERTY_KEY_POLICYTYPE);

		if (!StringUtils.isEmpty(serviceType)) {
			servicePolicyPK = new ServicePolicyPK(entity.getAdapterId(), serviceType);
		}

		return servicePolicyPK;
	}

	/**
	 * Chooses the activity as `validationServiceActivity` does; `createEntity` only calls this
	 * with a non-null key.
	 */
	protected ServicePolicy createServicePolicy(ServicePolicyPK pk, AdapterWizard entity) {
		ServicePolicy newServicePolicy = new ServicePolicy();

		String activityId = null;
		if (pk != null) {
			for (String transaction : entity.getTransactions()) {
				activityId = getPropertyValue(String.format("%s%s", PROPERTY_ID_SERVICE_POLICY, entity.getAdapterType()), transaction);
				if (activityId != null) {
					break;
				}
			}

			newServicePolicy.setPk(pk);
			newServicePolicy.setActivityId(activityId);
		}

		return newServicePolicy;
	}

	/**
	 * Takes the name and type from whichever connector field set matches the id, checking the
	 * first connector before the second. Returns null when the id matches neither or is empty.
	 */
	protected Connector createConnector(AdapterWizard entity, String connectorId) {
		String cId = null;
		String cName = null;
		String cType = null;
		if (StringUtils.equals(entity.getConnectorId(), connectorId)) {
			cId = entity.getConnectorId();
			cName = entity.getConnectorName();
			cType = entity.getConnectorType();
		} else if (StringUtils.equals(entity.getConnector2ndId(), connectorId)) {
			cId = entity.getConnector2ndId();
			cName = entity.getConnector2ndName();
			cType = entity.getConnector2ndType();
		} else {
			cId = null;
		}

		Connector newConnector = new Connector();

		if (StringUtils.isEmpty(cId)) {
			newConnector = null;
		} else {
			newConnector.setConnectorId(cId);
			newConnector.setAdapterId(entity.getAdapterId());
			newConnector.setConnectorName(cName);
			newConnector.setConnectorType(cType);
			newConnector.setConnectorLogLevel(default_loglevel);
			newConnector.setConnectorStartYn(default_ConnectorAutoStart);

			// Direction rules: `File` and `DB` connectors are outbound (`O`). `File.External` is
			// inbound (`I`) when the connector type contains `server` in any case, and outbound
			// otherwise. Every other type follows the wizard: `S` gives `O`, `R` gives `I`, and
			// anything else gives `B`.
			if (entity.getAdapterType().equals("File") || entity.getAdapterType().equals("DB")) {
				newConnector.setRequestDirection('O');
			} else if (entity.getAdapterType().equals("File.External")) {
				if (newConnector.getConnectorType().toLowerCase().contains("server")) {
					newConnector.setRequestDirection('I');
				} else {
					newConnector.setRequestDirection('O');
				}
			} else {
				// Validation has already required `requestDirection`, so the switch gets a
				// non-empty string here.
				switch (entity.getRequestDirection()) {
				case "S":
					newConnector.setRequestDirection('O');
					break;
				case "R":
					newConnector.setRequestDirection('I');
					break;

				default:
					newConnector.setRequestDirection('B');
					break;
				}
			}

			// The properties go first. `setConnectorAdapter` then reads the request direction set
			// above.
			setConnectorProperies(newConnector, entity.getConnectorProperties(), entity);

			setConnectorAdapter(newConnector, entity.getAdapterId());

			setConnectorDeploies(newConnector, entity.getInstanceDeploies());
		}

		return newConnector;
	}

	/**
	 * Templates under `Property.Connector.<connectorType>`, extended for external adapter types,
	 * are split into required and optional. Required ones are copied with placeholders resolved,
	 * and user values are applied as in `setAdatperProperies`.
	 */
	protected void setConnectorProperies(Connector connector, List<ConnectorProperty> list, AdapterWizard adapterWizard) {
		Map<String, String> entityconnectorProperties = new HashMap<>();

		if (list == null) {
			list = new LinkedList<>();
		}

		for (ConnectorProperty item : list) {
			entityconnectorProperties.put(item.getPk().getPropertyKey(), item.getPropertyValue());
		}

		connector.setConnectorProperty(new HashMap<>());

		String connectorPropertyId = String.format("%s%s", PROPERTY_ID_CONNECTOR_PROPERTY, connector.getConnectorType());
		List<Property> propertyRequireList = getProperties(connectorPropertyId);

		if (isExternalType(adapterWizard.getAdapterType())) {
			addExternalConnectorProperties(adapterWizard.getMessageType(), connector.getConnectorType(), propertyRequireList);
		}

		List<Property> propertyRequireNoList = new LinkedList<>();
		for (Property property : propertyRequireList) {
			if (VALUE_Y == property.getRequireYn()) {
				ConnectorProperty connectorProperty = new ConnectorProperty();
				connectorProperty.setPk(new ConnectorPropertyPK(connector.getConnectorId(), property.getPk().getPropertyKey()));
				connectorProperty.setCipher(VALUE_Y == property.getCipherYn());
				connectorProperty.setRequire(VALUE_Y == property.getRequireYn());
				connectorProperty.setPropertyDesc(property.getPropertyDesc());
				connectorProperty.setPropertyValue(property.getPropertyValue());

				// A timeout placeholder `-` is resolved from the default timeout. With a default
				// of 30, both `response.timeout` and `timeout` become `30`. With the default of 0,
				// keys containing `response` become `2147483647` (`Integer.MAX_VALUE`) and other
				// timeout keys become `0`.
				if (connectorProperty.getPk().getPropertyKey().contains(CONNECTOR_PROPERTY_KEY_TIMEOUT) && connectorProperty.getPropertyValue().trim().equals(CONNECTOR_PROPERTY_VALUE_NA)) {
					if (connectorProperty.getPk().getPropertyKey().contains(CONNECTOR_PROPERTY_KEY_RESPONSE)) {
						connectorProperty.setPropertyValue(String.valueOf(default_ConnectorTimeout > 0 ? default_ConnectorTimeout : Integer.MAX_VALUE));
					} else {
						connectorProperty.setPropertyValue(String.valueOf(default_ConnectorTimeout));
					}
				}

				// For `Online.External`, a first transaction of `AS` forces `session.max` to 1;
				// otherwise only a `-` placeholder is replaced by 1.
				if (connectorProperty.getPk().getPropertyKey().equals(CONNECTOR_PROPERTY_KEY_SESSION_MAX) && adapterWizard.getAdapterType().startsWith("Online.External") && (adapterWizard.getTransactions().size() > 0)) {
					if (adapterWizard.getTransactions().get(0).equals("AS")) {
						connectorProperty.setPropertyValue(String.valueOf(1));
					} else {
						if (connectorProperty.getPropertyValue().trim().equals(CONNECTOR_PROPERTY_VALUE_NA)) {
							connectorProperty.setPropertyValue(String.valueOf(1));
						}
					}
				}

				connector.getConnectorProperty().put(connectorProperty.getPk(), connectorProperty);
			} else {
				propertyRequireNoList.add(property);
			}
		}

		if (entityconnectorProperties.size() > 0) {
			Set<String> keylist = entityconnectorProperties.keySet();
			for (String key : keylist) {
				ConnectorPropertyPK pk = new ConnectorPropertyPK(connector.getConnectorId(), key);
				ConnectorProperty cp = connector.getConnectorProperty().get(pk);
				if (cp == null) {
					Property ckProperty = new Property();
					ckProperty.setPk(new PropertyPK(connectorPropertyId, key));
					// A user key missing from the required entries is accepted only when the
					// optional templates contain a `Property` with this template id and key.
					if (propertyRequireNoList.contains(ckProperty)) {
						cp = new ConnectorProperty();
						cp.setPk(new ConnectorPropertyPK(connector.getConnectorId(), key));
					}
				}

				if (cp != null) {
					cp.setPropertyValue(entityconnectorProperties.get(key));
					connector.getConnectorProperty().put(cp.getPk(), cp);
				}
			}
		}
	}

	/**
	 * Substring test, so `File.External` and `Online.External` both count as external.
	 */
	protected boolean isExternalType(String adapterWizardType) {
		return adapterWizardType.contains("External");
	}

	/**
	 * For each base entry, the first add entry with the same key overwrites its value and marks it
	 * required; unmatched add entries are appended. Both lists are mutated.
	 */
	protected void mergeListConnectorProperties(List<Property> baseList, List<Property> addList) {
		for (Property baseItem : baseList) {
			for (Property addItem : addList) {
				if (baseItem.getPk().getPropertyKey().equals(addItem.getPk().getPropertyKey())) {
					baseItem.setPropertyValue(addItem.getPropertyValue());
					baseItem.setRequireYn(VALUE_Y);
					// The `break` right after the removal ends the inner loop, so the iterator
					// over `addList` is not advanced after the list has changed.
					addList.remove(addItem);
					break;
				}
			}
		}

		if (addList.size() > 0) {
			baseList.addAll(addList);
		}
	}

	/**
	 * Starts from the templates under `messageType`, overlays the `.X25` variant, and overlays the
	 * `.Tcp` variant when the connector type contains `.Tcp`; later overlays win per key. All of
	 * these are then re-keyed to the connector's template id, marked required, and merged over the
	 * connector's own list.
	 */
	protected void addExternalConnectorProperties(String adapterWizardMessageType, String connectorType, List<Property> connectorPropertyRequireList) {
		String externalConnectorPropertyId = String.format("%s%s", PROPERTY_ID_CONNECTOR_PROPERTY, adapterWizardMessageType);
		List<Property> externalConnectorPropertyList = getProperties(externalConnectorPropertyId);

		String externalConnectorPropertyX25Id = String.format("%s%s%s", PROPERTY_ID_CONNECTOR_PROPERTY, adapterWizardMessageType, PROPERTY_ID_X25);
		mergeListConnectorProperties(externalConnectorPropertyList, getProperties(externalConnectorPropertyX25Id));

		if (connectorType.contains(PROPERTY_ID_TCP)) {
			String externalConnectorPropertyTCPId = String.format("%s%s%s", PROPERTY_ID_CONNECTOR_PROPERTY, adapterWizardMessageType, PROPERTY_ID_TCP);
			mergeListConnectorProperties(externalConnectorPropertyList, getProperties(externalConnectorPropertyTCPId));
		}

		// The id comes from the first existing connector template, or is
		// `Property.Connector.<connectorType>` when that list is empty.
		String PropertyId = (connectorPropertyRequireList.size() > 0) ? connectorPropertyRequireList.get(0).getPk().getPropertyId() : String.format("%s%s", PROPERTY_ID_CONNECTOR_PROPERTY, connectorType);

		for (Property externalProperty : externalConnectorPropertyList) {
			externalProperty.getPk().setPropertyId(PropertyId);
			externalProperty.setRequireYn(VALUE_Y);
		}

		mergeListConnectorProperties(connectorPropertyRequireList, externalConnectorPropertyList);
	}

	/**
	 * Links the connector to its adapter unless it is inbound (`I`), so receive-only connectors
	 * carry no adapter link.
	 */
	protected void setConnectorAdapter(Connector connector, String adapterId) {
		connector.setConnectorAdapter(new HashMap<>());
		if (connector.getRequestDirection() != 'I') {
			ConnectorAdapter connectorAdapter = new ConnectorAdapter();
			connectorAdapter.setPk(new ConnectorAdapterPK());
			connectorAdapter.getPk().setAdapterId(adapterId);
			connectorAdapter.getPk().setConnectorId(connector.getConnectorId());
			connectorAdapter.setConnector(connector);

			connector.getConnectorAdapter().put(connectorAdapter.getPk(), connectorAdapter);
		}
	}

	/**
	 * One deploy per requested instance. Unlike adapter queue deploys, these do not depend on the
	 * queue mode.
	 */
	protected void setConnectorDeploies(Connector connector, List<String> instanceDeploies) {
		if (instanceDeploies == null) {
			instanceDeploies = new LinkedList<String>();
		}

		connector.setConnectorDeploy(new HashMap<>());
		for (String instanceId : instanceDeploies) {
			ConnectorDeploy connectorDeploy = new ConnectorDeploy();
			connectorDeploy.setPk(new ConnectorDeployPK(connector.getConnectorId(), instanceId));
			connectorDeploy.setConnector(connector);
			connector.getConnectorDeploy().put(connectorDeploy.getPk(), connectorDeploy);
		}
	}
}
