/*
 * JPA entity for one processing-restriction rule in IGT_SERVICE_RESTRICTION: a priority, whitelist
 * and enable flags, start and end times, a message, and its condition rows. Conditions load
 * eagerly, sorted by rule id and type, and every operation cascades to them. The two named queries
 * support rule priorities. One counts the other rules that already hold a given priority; the
 * other sets one rule's priority directly in the database.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

/**
 * 처리제한정책
 */
@Entity
@Table(name="IGT_SERVICE_RESTRICTION")
@Proxy(lazy=false)
@NamedQueries({
// Excludes the rule itself, so saving a rule at its current priority does not count as a clash.
// With rules A at 1 and B at 2, checking priority 1 for A gives 0, while checking it for B gives
// 1.
@NamedQuery(name=ServiceRestriction.SELECT_PRIORITY, query="SELECT count(*) FROM ServiceRestriction WHERE rulePriority=:rulePriority AND ruleId!=:ruleId"),
@NamedQuery(name=ServiceRestriction.UPDATE_PRIORITY, query="UPDATE ServiceRestriction SET rulePriority=:rulePriority WHERE ruleId=:ruleId")
})
public class ServiceRestriction implements Serializable {
	private static final long serialVersionUID = -4383763891882716414L;
	
	// Names of the two named queries above, used by callers to run them.
	public static final String SELECT_PRIORITY = "serviceRestriction.select.priority";
	public static final String UPDATE_PRIORITY = "serviceRestriction.update.priority";

	@Id
	@Column(name="RULE_ID")
	@FieldRestriction(unformalize='B',nullable=false,where='k')
	private String ruleId;

	// A primitive int, so a new rule starts at priority 0.
	@Column(name="RULE_PRIORITY")
	private int rulePriority;
	
	// Starts as a blank char rather than 'Y' or 'N', so a value must be set before saving if
	// blanks are not wanted.
	@Column(name="WHITELIST_YN")
	@FieldRestriction(unformalize='B',nullable=false)
	private char whitelistYn = ' ';

	// Times are stored as strings; this class enforces no format or ordering between start and
	// end.
	@Column(name="START_TIME")
	@FieldRestriction(unformalize='B',nullable=false)
	private String startTime;
	
	@Column(name="END_TIME")
	@FieldRestriction(unformalize='B',nullable=false)
	private String endTime;
	
	@Column(name="RESTRICTION_MESSAGE")
	@FieldRestriction(unformalize='B',nullable=false)
	private String restrictionMessage;
	
	@Column(name="ENABLE_YN")
	@FieldRestriction(unformalize='B',nullable=false)
	private char enableYn = ' ';
	
	// orphanRemoval deletes a condition row once it is dropped from this list. The order omits
	// restrictionSequence, so conditions that share a type come back in an unspecified order
	// unless they are sorted with their compareTo. A bulk UPDATE_PRIORITY does not change
	// rulePriority on instances already loaded.
	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.EAGER, mappedBy="serviceRestriction", orphanRemoval=true)
	@Fetch(FetchMode.SELECT)
	@OrderBy(value="pk.ruleId, pk.restrictionType")
	private List<ServiceRestrictionCond> serviceRestrictionConds;

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public int getRulePriority() {
		return rulePriority;
	}

	public void setRulePriority(int rulePriority) {
		this.rulePriority = rulePriority;
	}

	public char getWhitelistYn() {
		return whitelistYn;
	}

	public void setWhitelistYn(char whitelistYn) {
		this.whitelistYn = whitelistYn;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getRestrictionMessage() {
		return restrictionMessage;
	}

	public void setRestrictionMessage(String restrictionMessage) {
		this.restrictionMessage = restrictionMessage;
	}

	public char getEnableYn() {
		return enableYn;
	}

	public void setEnableYn(char enableYn) {
		this.enableYn = enableYn;
	}

	public List<ServiceRestrictionCond> getServiceRestrictionConds() {
		return serviceRestrictionConds;
	}

	public void setServiceRestrictionConds(List<ServiceRestrictionCond> serviceRestrictionConds) {
		this.serviceRestrictionConds = serviceRestrictionConds;
	}
}
