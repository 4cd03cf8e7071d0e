/*
 * Adds two status-changing endpoints under /igate/reservedSchedule alongside the inherited
 * DaoController handling. Each checks write permission on the submitted entity and asks
 * ReservedScheduleService to change the schedule's execute status. Each reports the outcome in the
 * model instead of throwing.
 */
package com.quaredex.igate.imanager.reservedschedule;

import com.quaredex.igate.repository.log.ReservedSchedule;
import com.quaredex.igate.repository.log.ReservedSchedulePK;
import com.quaredex.imanager.controller.DaoController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = ReservedScheduleController.URI)
public class ReservedScheduleController extends DaoController<ReservedSchedulePK, ReservedSchedule> {

	public static final String URI = "/igate/reservedSchedule";

	public ReservedScheduleController() {
		super("ReservedScheduleEditor");
	}

	@Autowired
	public void setReservedScheduleService(ReservedScheduleService reservedScheduleService) {
		setService(reservedScheduleService);
	}

	@RequestMapping(path = "/updateReady", method=RequestMethod.POST)
	public void updateReady(@ModelAttribute ReservedSchedule entity, BindingResult bindingResult, Model model) throws Exception {
		// The permission check runs before any status change is attempted; what happens when
		// permission is missing is decided by the inherited method.
		hasWritePermission(entity, true);
		int ret = ((ReservedScheduleService)service).updateReady(entity);
		// A count of zero means the stored status did not allow the change. The error is added to
		// the model as an object, not thrown, so the request itself completes normally.
		if (ret > 0)
			model.addAttribute("response", "OK");
		else
			model.addAttribute("error", new IllegalArgumentException("Not a valid execute status"));
	}

	@RequestMapping(path = "/updateCancel", method=RequestMethod.POST)
	public void updateCancel(@ModelAttribute ReservedSchedule entity, BindingResult bindingResult, Model model) throws Exception {
		hasWritePermission(entity, true);
		// Same flow as updateReady, but moving the schedule to cancelled.
		int ret = ((ReservedScheduleService)service).updateCancel(entity);
		if (ret > 0)
			model.addAttribute("response", "OK");
		else
			model.addAttribute("error", new IllegalArgumentException("Not a valid execute status"));
	}

}
