/*
 * Exposes mapping dictionaries under /igate/mappingDictionary through the inherited meta
 * controller. It adds three handlers, selected by the ext=1 parameter, that read the dictionary as
 * JSON from the raw request body instead of from bound form fields. Each handler passes the parsed
 * object to the matching inherited operation. When that operation records binding errors, the
 * handler formalizes the object and returns it as the model's "object" so the client gets back
 * what it sent. Any throwable becomes the "error" attribute instead.
 */
package com.quaredex.igate.imanager.mappingdictionary;

import com.quaredex.igate.repository.meta.MappingDictionary;
import com.quaredex.imanager.controller.MetaController;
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

@Controller
@RequestMapping(MappingDictionaryController.URI)
public class MappingDictionaryController extends MetaController<String, MappingDictionary> {
	public static final String URI = "/igate/mappingDictionary";

	public MappingDictionaryController() {
		super("MappingDictionaryEditor");
	}

	@Autowired
	public void setMappingDictionary(MappingDictionaryService mappingDictionaryService) {
		// Setter injection gives the base controller the service that every inherited operation
		// goes through.
		setService(mappingDictionaryService);
	}

	@RequestMapping(path = "/object", method = RequestMethod.PUT, params = "ext=1")
	public void save(HttpServletRequest request,
			@ModelAttribute MappingDictionary entity, BindingResult bindingResult, Model model) throws Exception {
		try {
			// The body is parsed here, so the bound entity parameter is not what gets saved. The
			// X-CLIENT-MODE header value is passed on as it is, which is null when the header is
			// absent.
			MappingDictionary mapDic = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), MappingDictionary.class);
			save(request.getHeader("X-CLIENT-MODE"), mapDic, bindingResult, model);
			// A nonzero error count means the inherited operation rejected the input, so the
			// parsed object is converted with formalize before it is echoed back.
			if (0 != bindingResult.getErrorCount()) {
				formalize(mapDic);
				model.addAttribute("object", mapDic);
			}
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	@RequestMapping(path = "/object", method = RequestMethod.POST, params = "ext=1")
	public void update(HttpServletRequest request,
			@ModelAttribute MappingDictionary entity, BindingResult bindingResult, Model model) throws Exception {
		try {
			MappingDictionary mapDic = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), MappingDictionary.class);
			update(request.getHeader("X-CLIENT-MODE"), mapDic, bindingResult, model);
			if (0 != bindingResult.getErrorCount()) {
				formalize(mapDic);
				model.addAttribute("object", mapDic);
			}
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	@RequestMapping(path = "/get", method = RequestMethod.GET, params = "ext=1")
	public void get(HttpServletRequest request,
			@ModelAttribute MappingDictionary entity, BindingResult bindingResult, Model model) throws Exception {
		try {
			// The lookup variant also takes its key object from the JSON request body, not from
			// query parameters.
			MappingDictionary mapDic = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), MappingDictionary.class);
			get(mapDic, bindingResult, model);
			if (0 != bindingResult.getErrorCount()) {
				formalize(mapDic);
				model.addAttribute("object", mapDic);
			}
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}
}
