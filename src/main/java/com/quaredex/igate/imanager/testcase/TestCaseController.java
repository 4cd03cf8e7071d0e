/*
 * Web controller for test cases. It adds JSON variants of save (PUT) and update (POST) on /object,
 * chosen by ext=1, that read the request body as JSON. Each passes the result, with the
 * X-CLIENT-MODE header, to the inherited save or update. When binding shows no errors, it
 * formalizes the object and puts it in the model. Any failure becomes an "error" model attribute.
 * It also lists test cases that reference an interface, through TestCaseService.
 */
package com.quaredex.igate.imanager.testcase;

import com.quaredex.igate.repository.log.TestCase;
import com.quaredex.igate.repository.log.TestCasePK;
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
@RequestMapping(TestCaseController.URI)
public class TestCaseController extends DaoController<TestCasePK, TestCase> {
	public static final String URI = "/igate/testCase";

	public TestCaseController() {
		super("TestCaseEditor");
	}

	@Autowired
	public void setTestCaseService(TestCaseService service) {
		setService(service);
	}

	/**
	 * Only requests carrying ext=1 reach this handler.
	 */
	@RequestMapping(method = RequestMethod.PUT, path = "/object", params = { "ext=1" })
	public void save(HttpServletRequest request, @ModelAttribute TestCase object, BindingResult bindingResult,
			Model model) throws Exception {
		try {
			// The form-bound parameter is replaced by the object read from the body, while the
			// BindingResult passed on is still the one Spring created for the parameter.
			object = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), TestCase.class);
			// A missing header passes null as the client mode.
			save(request.getHeader("X-CLIENT-MODE"), object, bindingResult, model);

			// On binding errors no object is added here, so the caller sees only what the
			// inherited save put in the model.
			if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
				formalize(object);
				model.addAttribute("object", object);
			}
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	@RequestMapping(method = RequestMethod.POST, path = "/object", params = { "ext=1" })
	public void update(HttpServletRequest request, @ModelAttribute TestCase object, BindingResult bindingResult,
			Model model) throws Exception {
		try {
			// Same flow as save, but the inherited update is called instead.
			object = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), TestCase.class);
			update(request.getHeader("X-CLIENT-MODE"), object, bindingResult, model);

			if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
				formalize(object);
				model.addAttribute("object", object);
			}
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	/**
	 * Returns the matching test cases as the "object" model attribute.
	 */
	@RequestMapping(value = "/referencingInterface", method = RequestMethod.GET)
	public void referencingInterface(@RequestParam String interfaceId, Model model) {
		model.addAttribute("object", ((TestCaseService) service).referencingInterface(interfaceId));
	}
}
