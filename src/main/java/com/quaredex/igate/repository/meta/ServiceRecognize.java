/*
 * JPA entity for IGT_SERVICE_RECOGNIZE that links a RecognizePK composite key to a service id. Its
 * named query, registered under SELECT, finds rows by the adapter id inside the key together with
 * the stored serviceId. Rows sort by their pk.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name="IGT_SERVICE_RECOGNIZE")
@Proxy(lazy=false)
@NamedQuery(name=ServiceRecognize.SELECT, query="FROM ServiceRecognize WHERE pk.adapterId=:adapterId AND serviceId=:serviceId")
public class ServiceRecognize implements Serializable, Comparable<ServiceRecognize> {
	private static final long serialVersionUID = -7254907240846221266L;
	
	/**
	 * Name used to run the named query. Callers bind its adapterId and serviceId parameters.
	 */
	public static final String SELECT = "serviceRecognize.select";
	
	@EmbeddedId
	private RecognizePK pk;
	
	/**
	 * A plain string column, not a relation, so loading a row does not load the Service it names.
	 */
	@Column(name="SERVICE_ID")
	@FieldRestriction(unformalize='B',nullable=false,where='I')
	private String serviceId;
	
	public ServiceRecognize() {
	}
	
	public ServiceRecognize(RecognizePK pk) {
		this.pk = pk;
	}

	public RecognizePK getPk() {
		return pk;
	}

	public void setPk(RecognizePK pk) {
		this.pk = pk;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	@Override
	public int compareTo(ServiceRecognize o) {
		return pk.compareTo(o.pk);
	}
}
