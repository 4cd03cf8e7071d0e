/*
 * Spring MVC controller for interface definitions, served under both the normal and popup paths.
 * Save and update read the interface as JSON from the request body and hand it to the inherited
 * save/update logic. When validation fails, they return the entity in its display form. The
 * referencing endpoints ask InterfaceService which interfaces use a given record, mapping,
 * operation or service. Compose, parse and dump requests go over JMX to a log instance's
 * jsonConverter MBean, trying instances until one answers, and Excel export streams the interfaces
 * matching a filter through InterfaceDownloadBean.
 */
package com.quaredex.igate.imanager.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.tracelog.JsonConverterMBean;
import com.quaredex.imanager.controller.PrivilegedMetaController;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping({ InterfaceController.URI, InterfaceController.POPUPURI })
public class InterfaceController extends PrivilegedMetaController<String, Interface> {
	
	public static final String URI = "/igate/interface";
	public static final String POPUPURI = "/igate/interface/popup";
	
	@Autowired
	protected JmxProxyFactory jmxProxyFactory;

	@Autowired
	protected InterfaceDownloadBean interfaceExcel;
	
	public InterfaceController() {
		super("InterfaceEditor");
	}
	
	@Autowired
	public void setInterfaceService(InterfaceService interfaceService) {
		setService(interfaceService);
	}
	
	// Matches only when the request carries the parameter ext=1; the form-bound entity is then
	// discarded and rebuilt from the JSON body.
	@RequestMapping(value = "/object", method = RequestMethod.PUT, params = "ext=1")
	public void save(HttpServletRequest request, @ModelAttribute Interface entity, BindingResult bindingResult, Model model)
			throws Exception {
		try {
			entity = (Interface) JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), Interface.class);
			// The X-CLIENT-MODE header value is passed through to the inherited save, which
			// records validation problems in bindingResult.
			save(request.getHeader("X-CLIENT-MODE"), entity, bindingResult, model);
			
			// On validation errors the entity is converted back to display form and returned as
			// "object" so the client can show it beside the errors; on success nothing is added
			// here.
			if (0 != bindingResult.getErrorCount()) {
				formalize(entity);
				model.addAttribute("object", entity);
			}
		} catch (Throwable th) {
			// Any failure, including an unreadable JSON body, is reported in the model as "error"
			// instead of propagating.
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	// Same flow as save, but for an existing interface through the inherited update.
	@RequestMapping(value = "/object", method = RequestMethod.POST, params = "ext=1")
	public void update(HttpServletRequest request, @ModelAttribute Interface entity, BindingResult bindingResult, Model model)
			throws Exception {
		try {
			entity = (Interface) JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), Interface.class);
			update(request.getHeader("X-CLIENT-MODE"), entity, bindingResult, model);
			if (0 != bindingResult.getErrorCount()) {
				formalize(entity);
				model.addAttribute("object", entity);
			}
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}
	
	@RequestMapping(value = "/referencingRecord", method = RequestMethod.GET)
	public void referencingRecord(@RequestParam String recordId, Model model) {
		// The service is set from setInterfaceService, which is why the cast to InterfaceService
		// is used here and in the other referencing endpoints.
		model.addAttribute("object", ((InterfaceService)service).referencingRecord(recordId));
	}
	
	@RequestMapping(value = "/referencingMapping", method = RequestMethod.GET)
	public void referencingMapping(@RequestParam String mappingId, Model model) {
		model.addAttribute("object", ((InterfaceService)service).referencingMapping(mappingId));
	}
	
	@RequestMapping(value = "/referencingOperation", method = RequestMethod.GET)
	public void referencingOperation(@RequestParam String operationId, Model model) {
		model.addAttribute("object", ((InterfaceService)service).referencingOperation(operationId));
	}
	
	@RequestMapping(value = "/referencingService", method = RequestMethod.GET)
	public void referencingService(@RequestParam String serviceId, Model model) {
		model.addAttribute("object", ((InterfaceService)service).referencingService(serviceId));
	}
	
	@RequestMapping(value = "/compose", method = RequestMethod.POST)
	public void compose(HttpServletRequest servletRequest, @RequestParam String interfaceId,
			@RequestParam boolean request, Model model) throws Exception {
		// The body is decoded as UTF-8 text before being sent for composing.
		String json = new String(IOUtils.toByteArray(servletRequest.getInputStream()), StandardCharsets.UTF_8);
		
		// Holds the failure from the most recent instance tried, so when every instance fails the
		// reported error is the last one seen.
		Exception exception = null;
		
		// Try each log instance in turn; the first one that answers wins
		for (String instanceId : jmxProxyFactory.getLogInstances()) {
			try {
				JsonConverterMBean jsonConverterMBean = jmxProxyFactory.getMBeanProxy(instanceId,
						"igate:name=jsonConverter", JsonConverterMBean.class);
				model.addAttribute("object", jsonConverterMBean.composeInterface(interfaceId, request, json));
				// Returning here skips the remaining instances and the error branch below.
				return;
			} catch (Exception e) {
				exception = e;
			}
		}
		model.addAttribute("error", unwrapThrowable(exception));
	}
	
	@RequestMapping(value = "/parse", method = RequestMethod.POST)
	public void parse(HttpServletRequest servletRequest, @RequestParam String interfaceId,
			@RequestParam boolean request, Model model) throws Exception {
		byte[] buffer = IOUtils.toByteArray(servletRequest.getInputStream());
		// An empty body is passed to the converter as null rather than as a zero-length array.
		if (0 == buffer.length) buffer = null;
		
		Exception exception = null;
		
		for (String instanceId : jmxProxyFactory.getLogInstances()) {
			try {
				JsonConverterMBean jsonConverterMBean = jmxProxyFactory.getMBeanProxy(instanceId,
						"igate:name=jsonConverter", JsonConverterMBean.class);
				// The converter's result is read with Jackson into a JSON tree, so the model holds
				// structured JSON rather than raw text.
				model.addAttribute("object", new ObjectMapper().readTree(jsonConverterMBean.parseInterface(interfaceId, request, buffer)));
				return;
			} catch (Exception e) {
				exception = e;
			}
		}

		model.addAttribute("error", unwrapThrowable(exception));
	}
	
	@RequestMapping(value = "/dumpMessage", method = RequestMethod.POST)
	public void dump(HttpServletRequest servletRequest, @RequestParam String interfaceId,
			@RequestParam boolean request, Model model) throws Exception {
		byte[] buffer = IOUtils.toByteArray(servletRequest.getInputStream());
		if (0 == buffer.length) buffer = null;
		
		Exception exception = null;
		
		for (String instanceId : jmxProxyFactory.getLogInstances()) {
			try {
				JsonConverterMBean jsonConverterMBean = jmxProxyFactory.getMBeanProxy(instanceId,
						"igate:name=jsonConverter", JsonConverterMBean.class);
				model.addAttribute("object", jsonConverterMBean.dumpInterface(interfaceId, request, buffer));
				return;
			} catch (Exception e) {
				exception = e;
			}
		}

		model.addAttribute("error", unwrapThrowable(exception));
	}
	
	@RequestMapping(value = "/dumpData", method = RequestMethod.POST)
	public void messageDump(HttpServletRequest servletRequest, @RequestParam String adapterId, Model model) throws Exception {
		// Unlike parse and dumpMessage, an empty body is passed on as a zero-length array, not
		// null.
		byte[] buffer = IOUtils.toByteArray(servletRequest.getInputStream());

		Exception exception = null;
		
		for (String instanceId : jmxProxyFactory.getLogInstances()) {
			try {
				JsonConverterMBean jsonConverterMBean = jmxProxyFactory.getMBeanProxy(instanceId,
						"igate:name=jsonConverter", JsonConverterMBean.class);
				model.addAttribute("object", jsonConverterMBean.dumpData(adapterId, buffer));
				return;
			} catch (Exception e) {
				exception = e;
			}
		}

		model.addAttribute("error", unwrapThrowable(exception));
	}
	
	@RequestMapping(value = "/exportExcel", method = RequestMethod.POST)
	public void exportExcel(HttpServletRequest servletRequest, @ModelAttribute Interface entity, HttpServletResponse response) throws Exception {
		try {
			// The submitted filter entity goes through the service's unformalize before it is used
			// as search criteria in service.list.
			service.unformalize(entity);
			if (logger.isInfoEnabled()) {
				// The audit message records user id, remote address, entity type and the filter
				// dumped as JSON.
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}",
						new Object[] { httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity) });
			}
			// Both the filter and every interface it matches go to the download bean, which writes
			// the file to the response.
			interfaceExcel.downloadFile(servletRequest, response, entity, service.list(entity));
			return;
		} catch (Throwable th) {
			if (logger.isErrorEnabled()) {
				logger.error(th.toString(), th);
			}
			// Unlike the other endpoints, errors here are logged and rethrown rather than put in
			// the model.
			throw th;
		}
	}
}
