/*
 * Exposes endpoints under /igate/replyEmulate for reply-emulation records, with
 * ReplyEmulateService as the service behind the inherited DaoController handling. The save and
 * update handlers parse the JSON request body themselves instead of using the form-bound entity.
 * They pass the result and the X-CLIENT-MODE header to the inherited save or update, and on
 * success put the formalized entity into the model as "object". referencingService returns the
 * records for one service id.
 */
package com.quaredex.igate.imanager.replyemulate;

import com.quaredex.igate.repository.log.ReplyEmulate;
import com.quaredex.igate.repository.log.ReplyEmulatePK;
import com.quaredex.imanager.controller.DaoController;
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
@RequestMapping(value = ReplyEmulateController.URI)
public class ReplyEmulateController extends DaoController<ReplyEmulatePK, ReplyEmulate> {

	public static final String URI = "/igate/replyEmulate";

	public ReplyEmulateController() {
		super("ReplyEmulateEditor");
	}

	@Autowired
	public void setReplyEmulateService(ReplyEmulateService replyEmulateService) {
		// The injected service becomes the inherited service field, which referencingService casts
		// back to ReplyEmulateService.
		setService(replyEmulateService);
	}

	@RequestMapping(path = "/object", method=RequestMethod.PUT, params = "ext=1")
	public void save(HttpServletRequest request, @ModelAttribute ReplyEmulate entity, BindingResult bindingResult, Model model) throws Exception {
		try {
			// The whole body is read and unmarshalled as JSON, replacing whatever Spring bound
			// into the entity parameter; bindingResult still belongs to that original binding.
			entity = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), ReplyEmulate.class);
			save( request.getHeader("X-CLIENT-MODE"), entity, bindingResult, model);
			// The entity is formalized and returned as "object" only when no binding errors were
			// recorded; otherwise this method adds nothing more to the model.
			if(null != bindingResult &&  0 == bindingResult.getErrorCount()) {
				formalize(entity);
				model.addAttribute("object", entity);
			}
		} catch (Throwable th) {
			// Any failure, including a body that is not valid JSON, is caught and reported in the
			// model as "error" rather than propagated.
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	@RequestMapping(path = "/object", method=RequestMethod.POST, params = "ext=1")
	public void update(HttpServletRequest request, @ModelAttribute ReplyEmulate entity, BindingResult bindingResult, Model model) throws Exception {
		try {
			// Same flow as save, but routed to the inherited update for POST requests that carry
			// ext=1.
			entity = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), ReplyEmulate.class);
			update( request.getHeader("X-CLIENT-MODE"), entity, bindingResult, model);
			if(null != bindingResult &&  0 == bindingResult.getErrorCount()) {
				formalize(entity);
				model.addAttribute("object", entity);
			}
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	@RequestMapping(value = "/referencingService", method=RequestMethod.GET)
	public void referencingService(@RequestParam String serviceId, Model model) {
		model.addAttribute("object", ((ReplyEmulateService)service).referencingService(serviceId));
	}
}
