/*
 * JPA entity for one service step of an interface in IGT_INTERFACE_SERVICE, keyed by
 * InterfaceServicePK and linked read-only to its owning Interface. It stores the step's order, the
 * ids of its request and response mappings, a condition expression, a cron expression and a
 * calendar id as plain values. The Mapping objects matching the two mapping ids are Transient, so
 * a caller resolves and attaches them after loading and they are never persisted. Instances sort
 * by key, not by serviceOrder.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_INTERFACE_SERVICE")
@Proxy(lazy = false)
public class InterfaceService implements Serializable, Comparable<InterfaceService> {

	private static final long serialVersionUID = -7891412870301308819L;

	@EmbeddedId
	private InterfaceServicePK pk;
	
	/**
	 * Primitive int column, so an unset order is stored as 0.
	 */
	@Column(name = "SERVICE_ORDER")
	private int serviceOrder;

	/**
	 * Nothing in this class keeps requestMappingObject in step with this id; setting one does not
	 * update the other, and the same holds for the response pair.
	 */
	@Column(name = "REQUEST_MAPPING_ID")
	@FieldRestriction(unformalize = 'B')
	private String requestMappingId;

	@Column(name = "RESPONSE_MAPPING_ID")
	@FieldRestriction(unformalize = 'B')
	private String responseMappingId;

	/**
	 * Stored as raw text; this class neither parses nor checks it, and the same goes for
	 * cronExpression.
	 */
	@Column(name = "CONDITION_EXPRESSION")
	@FieldRestriction(unformalize = 'B')
	private String conditionExpression;
	
	@Column(name = "CRON_EXPRESSION")
	@FieldRestriction(unformalize = 'B')
	private String cronExpression;

	@Column(name = "CALENDAR_ID")
	@FieldRestriction(unformalize = 'B')
	private String calendarId;
	
	/**
	 * insertable and updatable are false, so this reference is never used to write INTERFACE_ID.
	 */
	@ManyToOne
	@JoinColumn(name = "INTERFACE_ID", nullable = false, insertable = false, updatable = false)
	private Interface interfaceObject;
	
	/**
	 * Transient, so it is null after every load until a caller attaches it.
	 */
	@Transient
	private Mapping requestMappingObject;

	@Transient
	private Mapping responseMappingObject;
	
	public InterfaceServicePK getPk() {
		return pk;
	}

	public void setPk(InterfaceServicePK pk) {
		this.pk = pk;
	}

	public int getServiceOrder() {
		return serviceOrder;
	}

	public void setServiceOrder(int serviceOrder) {
		this.serviceOrder = serviceOrder;
	}

	public String getRequestMappingId() {
		return requestMappingId;
	}

	public void setRequestMappingId(String requestMappingId) {
		this.requestMappingId = requestMappingId;
	}

	public String getResponseMappingId() {
		return responseMappingId;
	}

	public void setResponseMappingId(String responseMappingId) {
		this.responseMappingId = responseMappingId;
	}

	public String getConditionExpression() {
		return conditionExpression;
	}

	public void setConditionExpression(String conditionExpression) {
		this.conditionExpression = conditionExpression;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}
	
	public String getCalendarId() {
		return calendarId;
	}
	
	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	public Interface getInterfaceObject() {
		return interfaceObject;
	}

	public void setInterfaceObject(Interface interfaceObject) {
		this.interfaceObject = interfaceObject;
	}

	public Mapping getRequestMappingObject() {
		return requestMappingObject;
	}

	public void setRequestMappingObject(Mapping requestMappingObject) {
		this.requestMappingObject = requestMappingObject;
	}

	public Mapping getResponseMappingObject() {
		return responseMappingObject;
	}

	public void setResponseMappingObject(Mapping responseMappingObject) {
		this.responseMappingObject = responseMappingObject;
	}

	/**
	 * Compares keys only, so serviceOrder plays no part in the sort order; this.pk must not be
	 * null.
	 */
	@Override
	public int compareTo(InterfaceService o) {
		return pk.compareTo(o.pk);
	}
}
