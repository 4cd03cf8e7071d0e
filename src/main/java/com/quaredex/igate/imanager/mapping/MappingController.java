/*
 * Serves mapping definitions over HTTP under two base paths and delegates the create, change and
 * lookup work to the inherited meta-controller logic, backed by MappingService. The JSON-body save
 * and update handlers replace the form-bound entity with one read from the raw request body. They
 * pass it, with the client-mode header, to the inherited save or update. Validation errors and
 * exceptions are reported back through the model rather than thrown.
 */
package com.quaredex.igate.imanager.mapping;

import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.imanager.controller.PrivilegedMetaController;
import com.quaredex.imanager.marshaller.JsonMarshaller;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * 매핑 선언에 대한 REST 컨트롤러
 * </pre>
 */
@Controller
@RequestMapping({ MappingController.URI, MappingController.POPUPURI })
public class MappingController extends PrivilegedMetaController<String, Mapping> {

	public static final String URI = "/igate/mapping";

	public static final String POPUPURI = "/igate/mapping/popup";

	/**
	 * (Instantiates a new mapping controller.)
	 * 매핑 컨트롤러를 인스턴스화한다.
	 */
	public MappingController() {
		super("MappingEditor");
	}

	/**
	 * (Sets the mapping service.)
	 * 매핑 서비스를 설정한다.
	 *
	 * @param mappingService 매핑 서비스
	 */
	@Autowired
	public void setMappingService(MappingService mappingService) {
		// Hands the service to the superclass; referencingActivity later casts the stored service
		// back to MappingService, so the injected bean must be of that type.
		setService(mappingService);
	}

	/**
	 * Saves a mapping sent as JSON in the request body.
	 */
	@RequestMapping(path = "/object", method = { RequestMethod.PUT }, params = "ext=1")
	public void save(HttpServletRequest request, @ModelAttribute Mapping entity, BindingResult bindingResult, Model model) throws Exception {
		try {
			// The @ModelAttribute-bound entity is discarded and rebuilt from the whole request
			// body, so the body must hold the mapping JSON and the input stream must not have been
			// read earlier.
			entity = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), Mapping.class);

			save(request.getHeader("X-CLIENT-MODE"), entity, bindingResult, model);

			// When binding reported errors, the entity is formalized and put back under "object"
			// so the client receives it along with the errors.
			if (0 != bindingResult.getErrorCount()) {
				formalize(entity);
				model.addAttribute("object", entity);
			}
		} catch (Throwable th) {
			// Any Throwable, including unmarshalling failures, ends up unwrapped under "error", so
			// the handler itself never throws to the container.
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	/**
	 * Updates a mapping sent as JSON in the request body.
	 */
	@RequestMapping(path = "/object", method = { RequestMethod.POST }, params = "ext=1")
	public void update(HttpServletRequest request, @ModelAttribute Mapping entity, BindingResult bindingResult, Model model) throws Exception {
		try {
			entity = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), Mapping.class);

			update(request.getHeader("X-CLIENT-MODE"), entity, bindingResult, model);

			if (0 != bindingResult.getErrorCount()) {
				formalize(entity);
				model.addAttribute("object", entity);
			}
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	@RequestMapping(value = "/referencingRecord", method = { RequestMethod.GET })
	public void referencingActivity(@RequestParam String recordId, Model model) {
		// Lists the mappings whose rules or rule sources reference the given record id.
		model.addAttribute("object", ((MappingService) this.service).referencingRecord(recordId));
	}
}
