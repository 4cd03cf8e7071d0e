/*
 * JPA entity for IGT_ACTIVITY that describes an activity definition: its id, name, one-character
 * type, implementing class name, privilege, log level, project, group and description. It owns an
 * ordered list of ActivityParameter rows, which are loaded eagerly and saved or deleted along with
 * it. The FieldRestriction, Name and Group annotations come from the imanager package. Two
 * transient fields, loadable and activityIdList, travel with the object but are never stored.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Group;
import com.quaredex.imanager.repository.Name;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

//액티비티정보
@Entity
@Table(name = "IGT_ACTIVITY")
@Proxy(lazy = false)
public class Activity implements Serializable {
	
	private static final long serialVersionUID = -7360619216653677262L;
	
	//액티비티 구분 - 기타
	public static final char TYPE_NONE = ' ';
	//액티비티 구분 - 제어 액티비티
	public static final char TYPE_CONTROL = 'F';
	//액티비티 구분 - 일반 액티비티
	public static final char TYPE_ACTIVITY = 'A';
	//액티비티 구분 
	public static final char TYPE_SERVICE = 'S';
	//액티비티 구분 
	public static final char TYPE_CODEC = 'C';
	//액티비티 구분 
	public static final char TYPE_TRANSFORM = 'T';
	//액티비티 구분
	public static final char TYPE_INTERNAL = 'I';
	//액티비티 구분 
	public static final char TYPE_TELEGRAM_HANDLER = 'H';
	
	//액티비티ID
	@Id
	@Column(name = "ACTIVITY_ID")
	@FieldRestriction(unformalize='B', nullable = false, where = 'k')
	private String activityId;
	//액티비티명
	@Column(name = "ACTIVITY_NAME")
	@FieldRestriction(unformalize='B', where = 'I')
	@Name
	private String activityName;
	//액티비티구분
	@Column(name = "ACTIVITY_TYPE")
	@FieldRestriction(unformalize='B', nullable = false, where = 'E')
	private char activityType = ' ';
	//클래스명
	@Column(name = "ACTIVITY_CLASS_NAME")
	@FieldRestriction(unformalize='B', nullable = false)
	private String activityClassName;
	//권한ID
	@Column(name = "EXECUTE_PRIVILEGE_ID")
	@FieldRestriction(unformalize='B')
	private String executePrivilegeId;
	//액티비티로그레벨
	@Column(name = "ACTIVITY_LOG_LEVEL")
	@FieldRestriction(unformalize='B', nullable = false)
	private String activityLogLevel;
	//액티비티프로젝트
	@Column(name = "ACTIVITY_PROJECT")
	@FieldRestriction(unformalize='B', nullable = true)
	private String activityProject;
	//액티비티그룹
	@Column(name = "ACTIVITY_GROUP")
	@Group
	@FieldRestriction(unformalize='B', nullable = false, where = 'k')
	private String activityGroup;
	//액티비티 설명
	@Column(name="ACTIVITY_DESC")
	@FieldRestriction(unformalize='B', where = 'I')
	private String activityDesc;
	
	/**
	 * Owned side of the link to ActivityParameter.activity. Cascade ALL persists and removes
	 * parameters together with the activity, and orphanRemoval deletes rows dropped from the list.
	 * The parameters are fetched eagerly by a separate SELECT rather than a join, ordered by
	 * activity id and then parameterOrder. Within one activity that yields parameter order, for
	 * example order 1 before order 2.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch=FetchType.EAGER, mappedBy="activity", orphanRemoval = true)
	@OrderBy(value = "pk.activityId, pk.parameterOrder")
	@Fetch(FetchMode.SELECT)
	@FieldRestriction(childClass = ActivityParameter.class)
	private List<ActivityParameter> activityParameters;
	
	//조회 
	@Transient
	private boolean loadable;
	
	//액티비티ID 리스트
	@Transient
	private List<String> activityIdList;
	
	/**
	 * JPA needs the no-argument constructor to build instances from rows.
	 */
	public Activity() {}
	
	/**
	 * Sets only the id. The other columns stay null, and activityType stays ' ', which is
	 * TYPE_NONE.
	 */
	public Activity(String activityId) {
		this.activityId = activityId;
	}

	public String getActivityId() {
		return activityId;
	}
	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}
	public String getActivityName() {
		return activityName;
	}
	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}
	/**
	 * Returns ' ' (TYPE_NONE) until a type is set.
	 */
	public char getActivityType() {
		return activityType;
	}
	/**
	 * Any char is accepted here, because nothing checks it against the TYPE_ constants.
	 */
	public void setActivityType(char activityType) {
		this.activityType = activityType;
	}
	public String getActivityClassName() {
		return activityClassName;
	}
	public void setActivityClassName(String activityClassName) {
		this.activityClassName = activityClassName;
	}
	public String getExecutePrivilegeId() {
		return executePrivilegeId;
	}
	public void setExecutePrivilegeId(String executePrivilegeId) {
		this.executePrivilegeId = executePrivilegeId;
	}
	public String getActivityLogLevel() {
		return activityLogLevel;
	}
	public void setActivityLogLevel(String activityLogLevel) {
		this.activityLogLevel = activityLogLevel;
	}
	public String getActivityProject() {
		return activityProject;
	}
	public void setActivityProject(String activityProject) {
		this.activityProject = activityProject;
	}
	public String getActivityGroup() {
		return activityGroup;
	}
	public void setActivityGroup(String activityGroup) {
		this.activityGroup = activityGroup;
	}
	public String getActivityDesc() {
		return activityDesc;
	}
	public void setActivityDesc(String activityDesc) {
		this.activityDesc = activityDesc;
	}
	public List<ActivityParameter> getActivityParameters() {
		return activityParameters;
	}
	/**
	 * With orphanRemoval, Hibernate tracks the managed list instance. Editing the returned list in
	 * place keeps that tracking, while passing a new list replaces the collection Hibernate knows
	 * about.
	 */
	public void setActivityParameters(List<ActivityParameter> activityParameters) {
		this.activityParameters = activityParameters;
	}
	/**
	 * Transient, so it is not stored and resets to false on every load.
	 */
	public boolean isLoadable() {
		return loadable;
	}
	public void setLoadable(boolean loadable) {
		this.loadable = loadable;
	}
	/**
	 * Transient list of activity ids carried with the object. It is never stored and is null after
	 * a load.
	 */
	public List<String> getActivityIdList() {
		return activityIdList;
	}
	public void setActivityIdList(List<String> activityIdList) {
		this.activityIdList = activityIdList;
	}
	
}
