/*
 * Maps a row of IGT_TRANSACTION_CONTEXT to a JPA entity describing one variable by id, type and
 * description, with only getters and setters and Hibernate proxies turned off so loads return the
 * real object.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name="IGT_TRANSACTION_CONTEXT")
@Proxy(lazy=false)
public class TransactionContext implements Serializable {

	private static final long serialVersionUID = 8688538712862860163L;
	
	/**
	 * variableId is the primary key; it must be set before persisting and is unique per row.
	 */
	@Id
	@Column(name="VARIABLE_ID")
	@FieldRestriction(unformalize='B', nullable=false, where='k')
	private String variableId;
	/**
	 * variableType is a free String; nothing in this class checks its value.
	 */
	@Column(name="VARIABLE_TYPE")
	@FieldRestriction(unformalize='B', nullable=false, where='I')
	private String variableType;
	@Column(name="VARIABLE_DESC")
	@FieldRestriction(unformalize='B', where='I')
	private String variableDesc;
	
	public String getVariableId() { return variableId; }

	public void setVariableId(String variableId) { this.variableId = variableId; }

	public String getVariableType() { return variableType; }

	public void setVariableType(String variableType) { this.variableType = variableType; }

	public String getVariableDesc() { return variableDesc; }

	public void setVariableDesc(String variableDesc) { this.variableDesc = variableDesc; }

}
