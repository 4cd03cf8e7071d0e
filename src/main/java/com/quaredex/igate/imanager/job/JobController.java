/*
 * Serves job metadata requests under both the base and popup paths, passing "JobEditor" to the
 * inherited controller logic and delegating to the injected JobService. Its one extra GET handler
 * lists the jobs that reference a given operation.
 */
package com.quaredex.igate.imanager.job;

import com.quaredex.igate.repository.meta.Job;
import com.quaredex.imanager.controller.MetaController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = { JobController.URI, JobController.POPUPURI })
public class JobController extends MetaController<String, Job> {

	public static final String URI = "/igate/job";
	public static final String POPUPURI = URI + "/popup";
	
	public JobController() {
		super("JobEditor");
	}
	
	// Spring calls this at startup; the service must be a JobService, because referencingOperation
	// casts it back.
	@Autowired
	public void JobService(JobService jobService) {
		this.setService(jobService);
	}
	
	@RequestMapping(value = "/referencingOperation", method = RequestMethod.GET)
	public void referencingOperation(@RequestParam String operationId, Model model) {
		// The handler returns void, so Spring MVC derives the view name from the request path.
		model.addAttribute("object", ((JobService)service).referencingOperation(operationId));
	}

}
