/*
 * Spring MVC controller for service metadata, serving the same handlers under both the editor path
 * and its popup path. Create and update read the raw request body as JSON, pass it with the
 * client-mode header to the inherited save/update logic, and put either the object or the error
 * into the model. Compose and parse go over JMX to the jsonConverter MBean on the log instances,
 * which are tried until one succeeds. Reference lookups and the Excel export delegate to the
 * service bean set through the setter.
 */
package com.quaredex.igate.imanager.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.igate.repository.meta.Service;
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

@SuppressWarnings("deprecation")
@Controller
@RequestMapping({ServiceController.URI, ServiceController.POPUPURI})
public class ServiceController extends PrivilegedMetaController<String, Service> {
	
	public static final String URI = "/igate/service";
	public static final String POPUPURI = "/igate/service/popup";
	
	public ServiceController() {
		super("ServiceEditor");
	}
	
	protected @Autowired ServiceDownloadBean serviceExcel;
	protected @Autowired JmxProxyFactory jmxProxyFactory;
	
	// Spring calls this during wiring; it stores the bean in the inherited service field, which
	// the reference lookups cast to ServiceService, so any other implementation there would fail
	// with ClassCastException.
	@Autowired
	public void setServiceService(ServiceService serviceService) {
		this.setService(serviceService);
	}

	@RequestMapping(value = "/object", method = RequestMethod.PUT, params = "ext=1")
	public void save(HttpServletRequest request, @ModelAttribute Service object, BindingResult errors, Model model) throws Exception {
		try {
			// The form-bound object is replaced by the JSON body, so only the body's content is
			// saved.
			object = (Service) JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), Service.class);
			save(request.getHeader("X-CLIENT-MODE"), object, errors, model);
			// On validation errors the object is formalized again and returned so the client can
			// redisplay it; on success nothing is added.
			if (0 != errors.getErrorCount()) {
				formalize(object);
				model.addAttribute("object", object);
			}
		} catch (Throwable t) {
			// Every Throwable is reported through the model instead of propagating, so the handler
			// returns normally.
			model.addAttribute("error", unwrapThrowable(t));
		}
	}
	
	@RequestMapping(value = "/object", method = RequestMethod.POST, params = "ext=1")
	public void update(HttpServletRequest request, @ModelAttribute Service object, BindingResult errors, Model model) throws Exception {
		try {
			object = (Service) JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), Service.class);
			update(request.getHeader("X-CLIENT-MODE"), object, errors, model);
			if (0 != errors.getErrorCount()) {
				formalize(object);
				model.addAttribute("object", object);
			}
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}

	@RequestMapping(value = "/referencingOperation", method = RequestMethod.GET)
	public void referencingOperation(@RequestParam String operationId, Model model) {
		model.addAttribute("object", ((ServiceService) service).referencingOperation(operationId));
	}

	@RequestMapping(value = "/referencingRecord", method = RequestMethod.GET)
	public void referencingRecord(@RequestParam String recordId, Model model) {
		model.addAttribute("object", ((ServiceService) service).referencingRecord(recordId));
	}

	@RequestMapping(value = "/referencingActivity", method = RequestMethod.GET)
	public void referencingActivity(@RequestParam String activityId, Model model) {
		model.addAttribute("object", ((ServiceService) service).referencingActivity(activityId));
	}

	@RequestMapping(value = "/compose", method = RequestMethod.POST)
	public void compose(HttpServletRequest servletRequest, @RequestParam String serviceId, @RequestParam boolean request, Model model) throws Exception {
		// The body is decoded as UTF-8 whatever charset the request declares.
		String contents = new String(IOUtils.toByteArray(servletRequest.getInputStream()), StandardCharsets.UTF_8);
		Exception exception = null;
		// Instances are tried in the order returned; the first converter that answers wins, and a
		// failure only moves on to the next, keeping the latest exception for the error.
		for (String instanceId : jmxProxyFactory.getLogInstances()) {
			try {
				JsonConverterMBean jsonConverterMBean = jmxProxyFactory.getMBeanProxy
						(instanceId, "igate:name=jsonConverter", JsonConverterMBean.class);
				model.addAttribute("object", jsonConverterMBean.composeService(serviceId, request, contents));
				return;
			} catch (Exception e) {
				exception = e;
			}
		}
		model.addAttribute("error", unwrapThrowable(exception));
	}

	@RequestMapping(value = "/parse", method = RequestMethod.POST)
	public void parse(HttpServletRequest servletRequest, @RequestParam String serviceId, @RequestParam boolean request, Model model) throws Exception {
		byte[] message = IOUtils.toByteArray(servletRequest.getInputStream());
		// An empty body reaches the converter as null rather than a zero-length array.
		if (message.length == 0) {
			message = null;
		}
		Exception exception = null;
		for (String instanceId : jmxProxyFactory.getLogInstances()) {
			try {
				JsonConverterMBean jsonConverterMBean = jmxProxyFactory.getMBeanProxy
						(instanceId, "igate:name=jsonConverter", JsonConverterMBean.class);
				// The converter's output is parsed into a JSON tree so the model holds structured
				// JSON; a parse failure counts as that instance failing and moves to the next.
				model.addAttribute("object", new ObjectMapper().readTree
						(jsonConverterMBean.parseService(serviceId, request, message)));
				return;
			} catch (Exception e) {
				exception = e;
			}
		}
		model.addAttribute("error", unwrapThrowable(exception));
	}

	@RequestMapping(value = "/exportExcel", method = RequestMethod.POST)
	public void exportExcel(HttpServletRequest servletRequest, @ModelAttribute Service serviceObject, 
			HttpServletResponse response) throws Exception {
		try {
			service.unformalize(serviceObject);
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037",
						"[IMC00037] export the {2} to Excel by {0} at {1} : {3}", new Object[] {
								httpSession.getUserId(), httpSession.getRemote(),
								serviceObject.getClass().getSimpleName(), JsonMarshaller.dumpObject(serviceObject) });
			}
			// The submitted object is passed to service.list, and both it and the resulting list
			// go to the download bean.
			serviceExcel.downloadFile(servletRequest, response, serviceObject, service.list(serviceObject));
		} catch (Throwable t) {
			if (logger.isErrorEnabled()) {
				// Unlike save and update, the failure is logged and rethrown, so the export
				// request ends in an error.
				logger.error(t.toString(), t);
			}
			throw t;
		}
	}	
}
