/*
 * Web controller for test suites, keyed by a String id, and passing the same editor name as the
 * test case controller. Its ext=1 JSON save (PUT) and update (POST) handlers read the body as JSON
 * and call the inherited operation with the X-CLIENT-MODE header. When binding shows no errors,
 * they formalize the object and return it as "object". Any failure is returned as "error". It also
 * lists suites that contain a given test case.
 */
package com.quaredex.igate.imanager.testsuite;

import com.quaredex.igate.repository.log.TestSuite;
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
@RequestMapping(TestSuiteController.URI)
public class TestSuiteController extends DaoController<String, TestSuite> {
	public static final String URI = "/igate/testSuite";

	public TestSuiteController() {
		super("TestCaseEditor");
	}

	@Autowired
	public void setTestSuiteService(TestSuiteService service) {
		setService(service);
	}

	/**
	 * Only requests with ext=1 reach this handler.
	 */
	@RequestMapping(method = RequestMethod.PUT, path = "/object", params = { "ext=1" })
	public void save(HttpServletRequest request, @ModelAttribute TestSuite object, BindingResult bindingResult,
			Model model) throws Exception {
		try {
			// The body replaces the form-bound parameter; the original BindingResult is still
			// passed on.
			object = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), TestSuite.class);
			save(request.getHeader("X-CLIENT-MODE"), object, bindingResult, model);

			// The object is formalized and exposed only when binding recorded no errors.
			if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
				formalize(object);
				model.addAttribute("object", object);
			}
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	@RequestMapping(method = RequestMethod.POST, path = "/object", params = { "ext=1" })
	public void update(HttpServletRequest request, @ModelAttribute TestSuite object, BindingResult bindingResult,
			Model model) throws Exception {
		try {
			// Same flow as save, but the inherited update is called instead.
			object = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), TestSuite.class);
			update(request.getHeader("X-CLIENT-MODE"), object, bindingResult, model);

			if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
				formalize(object);
				model.addAttribute("object", object);
			}
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	@RequestMapping(value = "/referencingTestCase", method = RequestMethod.GET)
	public void referencingTestCase(@RequestParam("pk.interfaceId") String interfaceId,
			@RequestParam("pk.testCaseId") String testCaseId, Model model) {
		model.addAttribute("object", ((TestSuiteService) service).referencingTestCase(interfaceId, testCaseId));
	}
}
