/*
 * Log service for job results; the autowired setter gives the base class its JobResultRepository
 * for queries.
 */
package com.quaredex.igate.imanager.jobresult;

import com.quaredex.igate.repository.log.JobResult;
import com.quaredex.igate.repository.log.JobResultPK;
import com.quaredex.imanager.service.LogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobResultService extends LogService<JobResultPK, JobResult> {

	@Autowired
	public void setJobResultRepository(JobResultRepository jobResultRepository) {
		this.setRepository(jobResultRepository);
	}

}
