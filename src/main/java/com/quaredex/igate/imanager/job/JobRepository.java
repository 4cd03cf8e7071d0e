/*
 * Converts Job entities between their stored and edited forms and finds the jobs tied to an
 * operation. formalize copies the keyed deployment map into the jobDeploies list for editing.
 * unformalize does the reverse after the base step: it checks the cron expression, numbers the
 * parameters and rebuilds the deployment map from the list, all under the job's id.
 * referencingOperation runs a criteria query through the inherited dao.
 */
package com.quaredex.igate.imanager.job;

import com.quaredex.igate.repository.meta.Job;
import com.quaredex.igate.repository.meta.JobDeploy;
import com.quaredex.igate.repository.meta.JobParameter;
import com.quaredex.igate.repository.meta.JobParameterPK;
import com.quaredex.imanager.dao.HibernateCriteriaCreator;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;

@Repository
public class JobRepository extends MetaRepository<String, Job> {

	public JobRepository() {
		super(Job.class);
	}

	@Override
	public void formalize(Job entity) throws Exception {
		super.formalize(entity);

		// The list follows the map's iteration order.
		entity.setJobDeploies(new ArrayList<JobDeploy>(entity.getJobDeploy().values()));
	}

	@Override
	public void unformalize(Job entity, BindingResult bindingResult) throws Exception {
		super.unformalize(entity, bindingResult);

		// With no binding result, nothing is validated and parameters and deployments are left as
		// they are.
		if (null == bindingResult) {
			return;
		}

		// Any error from the base step or earlier binding skips the cron check and all re-keying.
		if (0 != bindingResult.getErrorCount()) {
			return;
		}

		// The cron check runs only when an expression is present and the job type is not 'M'.
		if (null != entity.getCronExpression() && 'M' != entity.getJobType()
				&& !CronSequenceGenerator.isValidExpression(entity.getCronExpression())) {
			bindingResult.rejectValue("cronExpression", "EMC00021", new Object[] { "cronExpression" },
					"[EMC00021] {0} is invalid");
		}

		if (null != entity.getJobParameter()) {
			// Orders restart from zero in list order, so three parameters get 0, 1 and 2 whatever
			// their previous orders were.
			int sequence = 0;
			for (JobParameter jobParameter : entity.getJobParameter()) {
				JobParameterPK pk = jobParameter.getPk();
				if (pk == null) {
					jobParameter.setPk(new JobParameterPK(entity.getJobId(), sequence++));
				} else {
					// An existing key is reused but has its job id and order overwritten.
					pk.setJobId(entity.getJobId());
					pk.setParameterOrder(sequence++);
				}
			}
		} else {
			// A missing list becomes empty, so later code never sees null here.
			entity.setJobParameter(new ArrayList<JobParameter>(0));
		}

		// The map is rebuilt only from the list, so deployments not in the list are dropped; keys
		// that compare equal keep the last entry.
		entity.setJobDeploy(new HashMap<>());
		if (!CollectionUtils.isEmpty(entity.getJobDeploies())) {
			for (JobDeploy jobDeploy : entity.getJobDeploies()) {
				// The job id is set before the key is used in the map, and each deployment gets a
				// back-reference to its job.
				jobDeploy.getPk().setJobId(entity.getJobId());
				jobDeploy.setJob(entity);

				entity.getJobDeploy().put(jobDeploy.getPk(), jobDeploy);
			}
		}
	}

	public List<Job> referencingOperation(final String operationId) {
		List<Job> list = dao.findByCriteria(new HibernateCriteriaCreator() {
			public DetachedCriteria createDetachedCriteria(DetachedCriteria detachedCriteria) {
				// projectionRule supplies both the projection and the transformer that maps rows
				// back to Job objects.
				detachedCriteria.setProjection(projectionRule.getProjection());
				detachedCriteria.setResultTransformer(projectionRule);
				detachedCriteria.add(Restrictions.eq("operationId", operationId));
				// default sort
				detachedCriteria.addOrder(Order.asc(identifierProperty));

				return detachedCriteria;
			}
		});

		return list;
	}

}
