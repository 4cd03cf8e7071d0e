package com.quaredex.imanager.controller;

import com.quaredex.imanager.service.MetaService;

import java.io.Serializable;

import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller of a meta entity; adds the control command on the running instances (POST /control).
 */
public abstract class MetaController<PK extends Serializable, T extends Serializable> extends DaoController<PK, T> {

	/**
	 * @param writePrivilege
	 *            the privilege that writes need
	 */
	public MetaController(String writePrivilege) {
		super(writePrivilege);
	}

	/**
	 * Runs the command on the instance (all target instances when blank) and puts the
	 * per-instance results under "response".
	 */
	@RequestMapping(path = "/control", method = RequestMethod.POST)
	public void control(@RequestParam("command") String command, @RequestParam(name = "instance", required = false, defaultValue = "") String instance,
			@ModelAttribute T entity, BindingResult bindingResult, Model model) throws Exception {
		try {
			// The cast needs the service to be a MetaService; any other service fails here, and
			// that failure goes to "error" like a command failure. A blank instance is passed on
			// unchanged to the service.
			model.addAttribute("response", ((MetaService<PK, T>) service).control(command, instance, entity));
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}
}
