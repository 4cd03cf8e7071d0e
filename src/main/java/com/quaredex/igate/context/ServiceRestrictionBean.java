/*
 * Decides whether a service call is blocked by a cached restriction rule, and with what message.
 * getTransactionRestrictionMessage keeps the enabled rules whose time window contains the current
 * time, orders them by priority, and lets the first rule whose conditions match decide.
 * checkRestrictionRule evaluates those conditions, taking extra condition types from an optional
 * ServiceRestrictionExtend bean.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.repository.meta.ServiceRestriction;
import com.quaredex.igate.repository.meta.ServiceRestrictionCond;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(ServiceRestrictionBean.BEAN)
public class ServiceRestrictionBean extends MetaManager<String, ServiceRestriction> implements RestrictionOperator {
	public static final String BEAN = "serviceRestriction";
	protected final FastDateFormat fastDateFormat = FastDateFormat.getInstance(System.getProperty("igate.transactionRestriction.dateFormat", "HHmmss"));
	@Autowired(required=false)
	protected ServiceRestrictionExtend serviceRestrictionExtend;
	public ServiceRestrictionBean() throws Exception {
		super(ServiceRestriction.class);
	}
	
	public String getCurrentTime() {
		return fastDateFormat.format(System.currentTimeMillis());
	}
	
	public String getTransactionRestrictionMessage(String currentTime, Service service) throws IGateException {
		// Rules are ordered by rulePriority, lowest first, with a stable sort, so rules that share a
		// priority are all kept and evaluated.
		List<ServiceRestriction> serviceRestrictions = new ArrayList<ServiceRestriction>();
		for(String ruleId : (List<String>) cache.getKeys()) {
			ServiceRestriction serviceRestriction = get(ruleId);
			// Times are compared as strings with exclusive bounds: a rule from 090000 to 180000
			// applies at 120000, but not at exactly 090000.
			if(('Y' == serviceRestriction.getEnableYn())
			&& (0 > serviceRestriction.getStartTime().compareTo(currentTime))
			&& (0 < serviceRestriction.getEndTime().compareTo(currentTime))) {
				serviceRestrictions.add(serviceRestriction);
			}
		}
		serviceRestrictions.sort((o1, o2) -> o1.getRulePriority() - o2.getRulePriority());
		for(ServiceRestriction serviceRestriction : serviceRestrictions) {
			if(checkRestrictionRule(serviceRestriction, currentTime, service)) {
				// A matching whitelist rule returns null and allows the call; any other matching
				// rule returns its message; null also results when no rule matches.
				return ('Y' == serviceRestriction.getWhitelistYn()) ? null : serviceRestriction.getRestrictionMessage();
			}
		}
		return null;
	}

	/**
	 * Conditions of the same type are alternatives, and all distinct types must hold: service
	 * group A or B together with adapter X needs either group plus that adapter.
	 */
	public boolean checkRestrictionRule(ServiceRestriction serviceRestriction, String currentTime, Service service) {
		if(serviceRestriction.getServiceRestrictionConds().isEmpty()) {
			return true;
		}
		Map<Character, Boolean> resultMap = new HashMap<Character, Boolean>();
		for(ServiceRestrictionCond serviceRestrictionCond : serviceRestriction.getServiceRestrictionConds()) {
			char restrictionType = serviceRestrictionCond.getPk().getRestrictionType();
			Boolean ret = resultMap.get(restrictionType);
			if((null != ret) && ret) { // one matching condition per type is enough
				continue;
			}
			String op1 = null;
			switch(restrictionType) {
			case '1' :
				op1 = service.getServiceGroup();
				break;
			case '2' :
				op1 = service.getAdapterId();
				break;
			case '3' :
				op1 = service.getServiceId();
				break;
			default :
				// A null extension value skips the condition, so a type with only skipped
				// conditions does not count against the rule.
				op1 = (null != serviceRestrictionExtend) ? serviceRestrictionExtend.getServiceRestrictionValue(restrictionType, service) : null;
				if(null == op1) {
					continue;
				}
				break;
			}
			resultMap.put(restrictionType, compare(serviceRestrictionCond.getRestrictionOperator(), op1, serviceRestrictionCond.getRestrictionValue()));
		}
		for(Boolean ret : resultMap.values()) {
			if(!ret) {
				return false;
			}
		}
		return true;
	}
}
