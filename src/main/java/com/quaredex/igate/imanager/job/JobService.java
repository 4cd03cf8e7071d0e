/*
 * Caches and manages Job metadata and sends run and stop commands to the instances a job is
 * deployed on. control reads the stored job and collects its deployment instance ids. It then
 * calls the matching JobManagerMBean method on each instance through the JMX proxy factory.
 */
package com.quaredex.igate.imanager.job;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.igate.job.JobManagerMBean;
import com.quaredex.igate.repository.meta.Job;
import com.quaredex.igate.repository.meta.JobDeploy;
import com.quaredex.imanager.repository.InstanceResult;

import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobService extends CachedMetaService<String, Job> {

	public JobService() {
		super("job", 1);
	}

	@Autowired
	public void setJobRepository(JobRepository jobRepository) {
		this.setRepository(jobRepository);
	}

	@Override
	public List<InstanceResult> control(String command, String instance, final Job job) throws Exception {
		// The stored job is read again, so target instances come from the repository and not from
		// the submitted job.
		Job original = repository.get(job.getJobId());
		List<String> instanceIds = new LinkedList<String>();
		for (JobDeploy jobDeploy : original.getJobDeploy().values()) {
			instanceIds.add(jobDeploy.getPk().getInstanceId());
		}

		JmxProxyFactory jmxProxyFactory = metaMBeanProxy.getJmxProxyFactory();
		// Switching on a null command throws NullPointerException.
		switch (command) {
		case "execute":
			// executeMBeans calls the lambda once per instance id with that instance's proxy; the
			// lambda returns null because it has no value to report.
			return jmxProxyFactory.executeMBeans(instanceIds, metaMBeanProxy.getMbeanName(), JobManagerMBean.class,
					(instanceId, mbeanProxy) -> {
						((JobManagerMBean) mbeanProxy).execute(job.getJobId());
						return null;
					});

		case "interrupt":
			return jmxProxyFactory.executeMBeans(instanceIds, metaMBeanProxy.getMbeanName(), JobManagerMBean.class,
					(instanceId, mbeanProxy) -> {
						((JobManagerMBean) mbeanProxy).interrupt(job.getJobId());
						return null;
					});
		}

		// Unknown commands call nothing and return an empty result list.
		return new LinkedList<InstanceResult>();
	}
	
	/**
	  * operation 을 참조하는 job 목록
	  */
	 public List<Job> referencingOperation(String operationId) {
		 // The cast holds because setJobRepository installs a JobRepository.
		 return ((JobRepository)repository).referencingOperation(operationId);
	 }

}
