/*
 * Maps one row of IGT_ADAPTER_OPERATION belonging to an Adapter, identified by an embedded
 * AdapterOperationPK of adapter id and event, and carrying an operation id, cron expression,
 * calendar id and disabled flag. Instances sit in Adapter's operation map under their pk, and
 * sorting them orders by that pk.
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

import org.hibernate.annotations.Proxy;

/**
 * 어댑터 이벤트 Entity.
 *
 */
@Entity
@Table(name = "IGT_ADAPTER_OPERATION")
@Proxy(lazy = false)
public class AdapterOperation implements Serializable, Comparable<AdapterOperation> {
	private static final long serialVersionUID = -9018235699455282217L;
	
	@EmbeddedId		// Composite PK
	private AdapterOperationPK pk;
	
	@Column(name = "OPERATION_ID")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String operationId;
	
	@Column(name = "CRON_EXPRESSION")
	@FieldRestriction(unformalize = 'B')
	private String cronExpression;
	
	/**
	 * Plain column holding a calendar id, not a mapped relation to Calendar, so nothing here
	 * checks that the id exists.
	 */
	@Column(name = "CALENDAR_ID")
	@FieldRestriction(unformalize = 'B')
	private String calendarId;
	
	@Column(name = "DISABLED_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char disabledYn;
	
	/**
	 * ADAPTER_ID is written through pk.adapterId, not through this reference, because the join
	 * column is neither insertable nor updatable; keep the pk's id and this link on the same
	 * adapter.
	 */
	@ManyToOne
	@JoinColumn(name = "ADAPTER_ID", nullable=false, insertable=false, updatable=false)
	private Adapter adapter;

	public AdapterOperationPK getPk() {
		return pk;
	}

	public void setPk(AdapterOperationPK pk) {
		this.pk = pk;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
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

	public char getDisabledYn() {
		return disabledYn;
	}

	public void setDisabledYn(char disabledYn) {
		this.disabledYn = disabledYn;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Delegates to the pk's ordering, so pk must be non-null on both sides and both of its fields
	 * set.
	 */
	@Override
	public int compareTo(AdapterOperation o) {
		return pk.compareTo(o.pk);
	}
}
