/*
 * Exposes query metadata editing over HTTP, with persistence and analysis delegated to the
 * QueryService injected through setQueryService. The ext=1 save and update variants read the query
 * as JSON from the request body instead of from bound parameters, then call the inherited save or
 * update with the X-CLIENT-MODE header. The GET helpers pass a bound query or a record id to
 * QueryService and return the result under "object".
 */
package com.quaredex.igate.imanager.query;

import com.quaredex.igate.repository.meta.Query;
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

@Controller
@RequestMapping({ QueryController.URI, QueryController.POPUPURI })
public class QueryController extends PrivilegedMetaController<String, Query> {

	public static final String URI = "/igate/query";
	public static final String POPUPURI = "/igate/query/popup";

	public QueryController() {
		
		super("QueryEditor");
		
	}

	@Autowired
	public void setQueryService(QueryService queryService) {

		setService(queryService);

	}

	@RequestMapping(value = "/object", method = { RequestMethod.PUT }, params = { "ext=1" })
	public void save(HttpServletRequest request, @ModelAttribute Query entity, BindingResult bindingResult, Model model) throws Exception {

		try {
			
			// The parameter-bound entity is replaced by the JSON body, while bindingResult is
			// still the one Spring created for the discarded parameter-bound object.
			entity = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), Query.class);
			save(request.getHeader("X-CLIENT-MODE"), entity, bindingResult, model);
			
			// Only when validation reported errors is the entity formalized and returned under
			// "object".
			if (0 != bindingResult.getErrorCount()) {
				
				formalize(entity);
				
				model.addAttribute("object", entity);
				
			}

		} catch (Throwable th) {

			model.addAttribute("error", unwrapThrowable(th));

		}

	}
	
	/**
	 * Updates the query read from the JSON request body.
	 */
	@RequestMapping(value = "/object", method = { RequestMethod.POST }, params = { "ext=1" })
	public void update(HttpServletRequest request, @ModelAttribute Query entity, BindingResult bindingResult, Model model) throws Exception {
		
		try {
			
			// Same flow as save: the body wins over request parameters and the header value is
			// passed as the client mode.
			entity = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), Query.class);
			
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

		// Unlike the other handlers this one has no try block, so a failure in the service
		// propagates instead of becoming "error".
		model.addAttribute("object", ((QueryService)service).referencingRecord(recordId));

	}
	
	@RequestMapping(value = "/analyzeRequest", method = RequestMethod.GET)
	public void analyzeRequest(@ModelAttribute Query entity, BindingResult bindingResult, Model model) {
		
		try {

			// The entity here is bound from query-string parameters, not read from a request body.
			model.addAttribute("object", ((QueryService)service).analyzeRequest(entity));

		} catch (Throwable th) {

			model.addAttribute("error", unwrapThrowable(th));

		}
		
	}
	
	@RequestMapping(value = "/analyzeResult", method = RequestMethod.GET)
	public void analyzeResult(@ModelAttribute Query entity, BindingResult bindingResult, Model model) {
		
		try {

			model.addAttribute("object", ((QueryService)service).analyzeResult(entity));

		} catch (Throwable th) {

			model.addAttribute("error", unwrapThrowable(th));

		}
		
	}
	
	@RequestMapping(value = "/sampleResult", method = RequestMethod.GET)
	public void sampleResult(@ModelAttribute Query entity, BindingResult bindingResult, Model model) {
		
		try {

			model.addAttribute("object", ((QueryService)service).sampleResult(entity));

		} catch (Throwable th) {

			model.addAttribute("error", unwrapThrowable(th));

		}
		
	}
	
}
