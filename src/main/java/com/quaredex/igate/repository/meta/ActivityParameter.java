/*
 * JPA entity for one row of IGT_ACTIVITY_PARAMETER: a typed, described parameter of an Activity.
 * It is keyed by ActivityParameterPK (activity id and position). A named query counts parameters
 * by type. Instances sort by key.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * The named query, looked up by SELECT_PARAMETER_TYPE, returns rows of parameter type and count,
 * with the most frequent type first.
 */
@Entity
@Table(name = "IGT_ACTIVITY_PARAMETER")
@NamedQuery(name = ActivityParameter.SELECT_PARAMETER_TYPE, 
			query = "SELECT parameterType, count(*) FROM ActivityParameter GROUP BY parameterType ORDER BY 2 DESC"
		)
@Proxy(lazy = false)
public class ActivityParameter implements Serializable, Comparable<ActivityParameter> {

	private static final long serialVersionUID = 6127743013294845854L;
	
	//파라메터 타입별 건수 조회
	public static final String SELECT_PARAMETER_TYPE = "activityParameter.select.parameterTypes";

	//엑티비티ID, 파라미터 순서
	@EmbeddedId
	private ActivityParameterPK pk;
	
	//파라메터 타입
	@Column(name = "PARAMETER_TYPE")
	@FieldRestriction(unformalize='B', nullable = false)
	private String parameterType;
	//파라메터 설명
	@Column(name = "PARAMETER_DESC")
	@FieldRestriction(unformalize='E')
	private String parameterDesc;
	
	/**
	 * Inverse end of Activity.activityParameters. ACTIVITY_ID is not insertable or updatable here,
	 * so the stored activity id comes from pk.activityId, which must match the owning Activity.
	 */
	@ManyToOne
	@JoinColumn(name = "ACTIVITY_ID", nullable = false, insertable = false, updatable = false)
	private Activity activity;
	

	public ActivityParameter() {}

	public ActivityParameterPK getPk() {
		return pk;
	}
	public void setPk(ActivityParameterPK pk) {
		this.pk = pk;
	}
	public String getParameterType() {
		return parameterType;
	}
	public void setParameterType(String parameterType) {
		this.parameterType = parameterType;
	}
	public String getParameterDesc() {
		return parameterDesc;
	}
	public void setParameterDesc(String parameterDesc) {
		this.parameterDesc = parameterDesc;
	}
	public Activity getActivity() {
		return activity;
	}
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Orders by activity id, then parameterOrder. A null pk throws NullPointerException.
	 */
	@Override
	public int compareTo(ActivityParameter o) {
		return this.pk.compareTo(o.pk);
	}
	
}
