/*
 * Handles web requests for operations, with PrivilegedMetaController supplying the common editor
 * handling. Save and update overloads, chosen when the request carries ext=1, read the raw request
 * body as JSON and pass the result, with the X-CLIENT-MODE header, to the inherited save or
 * update. Failures are put in the model instead of being thrown. GET lookups list the operations
 * that reference a given activity, mapping, operation, query or service, each through
 * OperationService.
 */
package com.quaredex.igate.imanager.operation;

import com.quaredex.igate.repository.meta.Operation;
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
@RequestMapping({OperationController.URI, OperationController.POPUPURI})
public class OperationController extends PrivilegedMetaController<String, Operation> {
    public final static String URI = "/igate/operation";
    public final static String POPUPURI = "/igate/operation/popup";

    /**
     * Default constructor.
     */
    public OperationController() {
        super("OperationEditor");
    }

    /**
     * {@linkplain OperationService}를 설정한다.
     */
    @Autowired
    public void setOperationService(OperationService operationService) {
        setService(operationService);
    }

    /**
     * 연산 객체를 저장한다.
     *
     * @throws Exception
     * @see PrivilegedMetaController#save(String, Object, BindingResult, Model)
     */
    @RequestMapping(path = "/object", method = RequestMethod.PUT, params = {"ext=1"})
    public void save(HttpServletRequest request, @ModelAttribute Operation object, BindingResult bindingResult, Model model) throws Exception {
	try {
	    // The operation that gets saved is the one unmarshalled from the whole request body, so a
	    // PUT with ext=1 must carry the operation as JSON.
	    Operation operation = (Operation) JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), Operation.class);
	    // The inherited save receives the client mode header and the same bindingResult, whose
	    // error count is checked right after.
	    save(request.getHeader("X-CLIENT-MODE"), operation, bindingResult, model);
	    // When errors were recorded, the operation is formalized and returned as "object" so the
	    // editor can show what was submitted; on success nothing is added here.
	    if (0 != bindingResult.getErrorCount()) {
		formalize(operation);
		model.addAttribute("object", operation);
	    }
	} catch (Throwable e) {
	    // Any failure, including stream or unmarshalling errors, is caught, unwrapped and placed
	    // in the model as "error", so nothing from this block reaches Spring as an exception.
	    model.addAttribute("error", unwrapThrowable(e));
	}
    }

    /**
     * 연산 객체를 업데이트한다.
     *
     * @throws Exception
     * @see PrivilegedMetaController#update(String, Object, BindingResult, Model)
     */
    @RequestMapping(path = "/object", method = RequestMethod.POST, params = {"ext=1"})
    public void update(HttpServletRequest request, @ModelAttribute Operation object, BindingResult bindingResult, Model model) throws Exception {
	try {
	    // Same flow as the PUT handler above, for POST with ext=1, ending in the inherited update.
	    Operation operation = (Operation) JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), Operation.class);
	    update(request.getHeader("X-CLIENT-MODE"), operation, bindingResult, model);
	    if (0 != bindingResult.getErrorCount()) {
		formalize(operation);
		model.addAttribute("object", operation);
	    }
	} catch (Throwable e) {
	    model.addAttribute("error", unwrapThrowable(e));
	}
    }

    /**
     * 액티비티 객체를 참조하는 연산을 조회한다.
     *
     * @param activityId 액티비티 객체 식별자
     */
    @RequestMapping(value = "/referencingActivity", method = RequestMethod.GET)
    public void referencingActivity(@RequestParam String activityId, Model model) {
        // Each referencing lookup casts the stored service to OperationService, which depends on
        // setOperationService, and exposes the list as "object".
        model.addAttribute("object", ((OperationService) service).referencingActivity(activityId));
    }

    /**
     * 매핑 객체를 참조하는 연산을 조회한다.
     *
     * @param mappingId 매핑 객체 식별자
     */
    @RequestMapping(value = "/referencingMapping", method = RequestMethod.GET)
    public void referencingMapping(@RequestParam String mappingId, Model model) {
        model.addAttribute("object", ((OperationService) service).referencingMapping(mappingId));
    }

    /**
     * 연산 객체를 참조하는 연산을 조회한다.
     *
     * @param operationId 연산 객체 식별자
     */
    @RequestMapping(value = "/referencingOperation", method = RequestMethod.GET)
    public void referencingOperation(@RequestParam String operationId, Model model) {
        model.addAttribute("object", ((OperationService) service).referencingOperation(operationId));
    }

    /**
     * 쿼리 객체를 참조하는 연산을 조회한다.
     *
     * @param queryId 쿼리 객체 식별자
     */
    @RequestMapping(value = "/referencingQuery", method = RequestMethod.GET)
    public void referencingQuery(@RequestParam String queryId, Model model) {
        model.addAttribute("object", ((OperationService) service).referencingQuery(queryId));
    }

    /**
     * 서비스 객체를 참조하는 연산을 조회한다.
     *
     * @param serviceId 서비스 객체 식별자
     */
    @RequestMapping(value = "/referencingService", method = RequestMethod.GET)
    public void referencingService(@RequestParam String serviceId, Model model) {
        model.addAttribute("object", ((OperationService) service).referencingService(serviceId));
    }
}
