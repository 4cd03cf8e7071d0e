/*
 * JPA entity for one restriction rule in IGT_INTERFACE_RESTRICTION, identified by ruleId. It
 * carries a priority, whitelist and enable flags, a start and an end time, a message, and its list
 * of InterfaceRestrictionCond conditions. The rule owns its conditions: every operation cascades
 * to them, they load eagerly through a separate select, and any condition dropped from the list is
 * removed. Two named queries support priority upkeep: one counts other rules that already use a
 * priority, and the other rewrites the priority of a single rule by its id.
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

@Entity
@Table(name = "IGT_INTERFACE_RESTRICTION")
@Proxy(lazy = false)
@NamedQueries({ 
	// Counts rules that have the given priority while leaving out ruleId itself, so a rule being
	// edited does not collide with its own current priority; a result above zero means another
	// rule already holds that priority.
	@NamedQuery(name = InterfaceRestriction.SELECT_PRIORITY, query = "SELECT count(*) FROM InterfaceRestriction WHERE rulePriority=:rulePriority AND ruleId!=:ruleId"), 
	@NamedQuery(name = InterfaceRestriction.UPDATE_PRIORITY, query = "UPDATE InterfaceRestriction SET rulePriority=:rulePriority WHERE ruleId=:ruleId") })
public class InterfaceRestriction implements Serializable {

	private static final long serialVersionUID = -3875947499827994593L;

	public static final String SELECT_PRIORITY = "interfaceRestriction.select.priority";

	// Names the bulk HQL update, which runs through executeUpdate and bypasses the persistence
	// context, so a loaded InterfaceRestriction keeps its old rulePriority until it is refreshed.
	public static final String UPDATE_PRIORITY = "interfaceRestriction.update.priority";

	@Id
	@Column(name = "RULE_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String ruleId;

	// Primitive int with no FieldRestriction; it is 0 when never set.
	@Column(name = "RULE_PRIORITY")
	private int rulePriority;

	// Starts as a blank character rather than '\0', so an unset flag is stored as a space;
	// enableYn below does the same.
	@Column(name = "WHITELIST_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char whitelistYn = ' ';

	// Kept as a String; this class does not parse or compare the start and end times.
	@Column(name = "START_TIME")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String startTime;

	@Column(name = "END_TIME")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String endTime;

	@Column(name = "RESTRICTION_MESSAGE")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String restrictionMessage;

	@Column(name = "ENABLE_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char enableYn = ' ';

	// mappedBy names the interfaceRestriction field of InterfaceRestrictionCond, so that side maps
	// the RULE_ID join. OrderBy sorts by the key's ruleId and then restrictionType, so
	// restrictionSequence plays no part in the loaded order, unlike in compareTo.
	@OneToMany(cascade = { CascadeType.ALL }, fetch = FetchType.EAGER, mappedBy = "interfaceRestriction", orphanRemoval = true)
	@Fetch(FetchMode.SELECT)
	@OrderBy("pk.ruleId, pk.restrictionType")
	@FieldRestriction(childClass = InterfaceRestrictionCond.class)
	private List<InterfaceRestrictionCond> interfaceRestrictionConds;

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

	public List<InterfaceRestrictionCond> getInterfaceRestrictionConds() {
		return interfaceRestrictionConds;
	}

	public void setInterfaceRestrictionConds(List<InterfaceRestrictionCond> interfaceRestrictionConds) {
		this.interfaceRestrictionConds = interfaceRestrictionConds;
	}
}
