/*
 * Service for activity metadata that sits between ActivityController and ActivityRepository on top
 * of CachedMetaService. Reads add a loadable flag derived from the activity's Java project.
 * control sends dump or load commands to each instance's ActivityManagerMBean through the
 * inherited metaMBeanProxy. Both commands leave activities whose type is not 'C' alone on
 * instances of type 'L'.
 */
package com.quaredex.igate.imanager.activity;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.imanager.instance.InstanceService;
import com.quaredex.igate.imanager.javaproject.JavaProjectService;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.JavaProject;
import com.quaredex.igate.rule.activity.ActivityManagerMBean;
import com.quaredex.imanager.repository.InstanceResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityService extends CachedMetaService<String, Activity> {
	@Autowired
	protected InstanceService instanceService;
	@Autowired
	protected JavaProjectService javaProjectService;
	
	// constructor
	public ActivityService() {
		super("activity", 3);
	}
		
	// setter
	@Autowired
	public void setAdapterRepository(ActivityRepository adapterRepository) {
		setRepository(adapterRepository);
	}

	/**
	 * get
	 * @param activityId
	 * @return
	 */
	@Override
	public Activity get(String activityId) {
		Activity activity = super.get(activityId);
		
		// loadable
		if(null != activity && 'F' != activity.getActivityType() && null != activity.getActivityProject())
			activity.setLoadable('A' == ((JavaProject) javaProjectService.get(activity.getActivityProject())).getProjectType());
		
		return activity;
	}

	/**
	 * control
	 *  dump(dump)
	 *  reload(load)
	 */
	@Override
	public List<InstanceResult> control(String type, String instance, Activity activity) throws Exception {
		// The stored activity is reloaded by id, so the type checks below use repository data;
		// only the id of the submitted activity is used.
		Activity activity0 = (Activity) super.get(activity.getActivityId());
		
		switch(type) {
		case "dump":
			// dump
			return metaMBeanProxy.execute(ActivityManagerMBean.class, (instanceId, mbeanProxy) -> {
				// activityType
				if('C' != activity0.getActivityType() && 'L' == ((Instance) instanceService.get(instanceId)).getInstanceType())
					return "";
				
				return ((ActivityManagerMBean) mbeanProxy).dump(activity0.getActivityId());
			});
		case "load":
			// reload
			return metaMBeanProxy.execute(ActivityManagerMBean.class, (instanceId, mbeanProxy) -> {
				// activityType
				if('C' == activity0.getActivityType() || 'L' != ((Instance) instanceService.get(instanceId)).getInstanceType())
					((ActivityManagerMBean) mbeanProxy).loadActivity(activity0.getActivityId());
				
				return null;
			});
		default:
			// Any command string other than dump or load is rejected with its own value as the
			// message.
			throw new UnsupportedOperationException(type);
		}
	}

	/**
	 * get parameterTypes
	 * @return
	 */
	public String[] getParameterTypes() {
		return ((ActivityRepository) repository).getParameterTypes();
	}
}
