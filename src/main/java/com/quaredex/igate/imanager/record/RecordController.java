/*
 * Serves the record editor endpoints under both the plain and popup base paths and hands
 * persistence and validation to the inherited controller logic, with a RecordService as its
 * service. The save, update and check handlers read the Record from the raw JSON request body and
 * pass it to the matching base method. They catch every Throwable, so failures reach the view as
 * an "error" model attribute and are not thrown. The three lookup handlers put the records that
 * refer to a given activity, field or record under "object".
 */
package com.quaredex.igate.imanager.record;

import com.quaredex.igate.repository.meta.Record;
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
@RequestMapping(value = { RecordController.URI, RecordController.POPUPURI })
public class RecordController extends PrivilegedMetaController<String, Record> {
	public static final String URI = "/igate/record";
	public static final String POPUPURI = "/igate/record/popup";

	/**
	 * Default constructor
	 */
	public RecordController() {
		super("RecordEditor");
	}

	/**
	 * Setter를 통한 의존성 주입
	 * @param recordService
	 */
	@Autowired
	public void setRecordService(RecordService recordService) {
		// The referencing handlers below cast the inherited service back to RecordService.
		setService(recordService);
	}

	@RequestMapping(path = "/object", method = RequestMethod.PUT, params = { "ext=1" })
	public void save(HttpServletRequest request, @ModelAttribute Record object, BindingResult bindingResult, Model model) throws Exception {
		try {
			// The Record to store comes from the JSON body, and the bound object parameter is not
			// read. bindingResult collects the errors raised by the base save.
			Record entity = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), Record.class);
			save(request.getHeader("X-CLIENT-MODE"), entity, bindingResult, model);
			// On validation errors the parsed entity is formalized and returned as "object", so
			// the editor gets back what was sent along with its per-field messages. On success the
			// model is left as the base save filled it.
			if (0 != bindingResult.getErrorCount()) {
				formalize(entity);
				model.addAttribute("object", entity);
			}
		} catch (Throwable t) {
			// Because Throwable is caught, the handler never throws, and the unwrapped cause is
			// reported through the "error" attribute.
			model.addAttribute("error", unwrapThrowable(t));
		}
	}

	@RequestMapping(path = "/object", method = RequestMethod.POST, params = { "ext=1" })
	public void update(HttpServletRequest request, @ModelAttribute Record object, BindingResult bindingResult, Model model) throws Exception {
		try {
			Record entity = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), Record.class);
			// Same flow as save, but through the base update for an existing record.
			update(request.getHeader("X-CLIENT-MODE"), entity, bindingResult, model);
			if (0 != bindingResult.getErrorCount()) {
				formalize(entity);
				model.addAttribute("object", entity);
			}
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}

	@RequestMapping(path = "/check", method = RequestMethod.POST, params = { "ext=1" })
	public void check(HttpServletRequest request, @ModelAttribute Record object, BindingResult bindingResult, Model model) throws Exception {
		try {
			Record entity = JsonMarshaller.unmarshal(IOUtils.toByteArray(request.getInputStream()), Record.class);
			// Only validates, and nothing is stored. Errors come back through bindingResult and
			// the model.
			super.check(entity, bindingResult, model);
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}

	/**
	 * 해당 활동을 Codec으로 사용하는 Record를 조회한다.
	 * @param activityId
	 * @param model
	 */
	@RequestMapping(value = "/referencingActivity", method = RequestMethod.GET)
	public void referencingActivity(@RequestParam String activityId, Model model) {
		model.addAttribute("object", ((RecordService)service).referencingActivity(activityId));
	}

	/**
	 * 해당 필드를 사용하는 Record를 조회한다.
	 * @param metaDomain
	 * @param fieldId
	 * @param model
	 */
	@RequestMapping(value = "/referencingField", method = RequestMethod.GET)
	public void referencingField(@RequestParam(name="pk.metaDomain") String metaDomain, @RequestParam(name="pk.fieldId") String fieldId, Model model) {
		// The dotted request parameter names are literal, e.g. ?pk.metaDomain=D&pk.fieldId=F.
		model.addAttribute("object", ((RecordService)service).referencingField(metaDomain, fieldId));
	}

	/**
	 * 해당 레코드를 참조하는 Record를 조회한다.
	 * @param recordId
	 * @param model
	 */
	@RequestMapping(value = "/referencingRecord", method = RequestMethod.GET)
	public void referencingRecord(@RequestParam String recordId, Model model) {
		model.addAttribute("object", ((RecordService)service).referencingRecord(recordId));
	}
}
