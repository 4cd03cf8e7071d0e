/*
 * Serves JobResult log records under /igate/jobResult through the inherited DaoController
 * handling. The injected JobResultService does the work.
 */
package com.quaredex.igate.imanager.jobresult;

import com.quaredex.igate.repository.log.JobResult;
import com.quaredex.igate.repository.log.JobResultPK;
import com.quaredex.imanager.controller.DaoController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = JobResultController.URI)
public class JobResultController extends DaoController<JobResultPK, JobResult> {

	public static final String URI = "/igate/jobResult";

	@Autowired
	public void setJobResultService(JobResultService jobResultService) {
		this.setService(jobResultService);
	}
}
