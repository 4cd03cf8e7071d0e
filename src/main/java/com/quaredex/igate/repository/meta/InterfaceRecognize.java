/*
 * JPA entity for IGT_INTERFACE_RECOGNIZE that links a RecognizePK key to an interface id. Its
 * named query finds rows by the adapter id inside the key together with the interface id. Callers
 * look the query up through the SELECT constant and must bind both the adapterId and interfaceId
 * parameters.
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
@Table(name = "IGT_INTERFACE_RECOGNIZE")
@Proxy(lazy = false)
@NamedQuery(name = InterfaceRecognize.SELECT, query = "FROM InterfaceRecognize WHERE pk.adapterId=:adapterId AND interfaceId=:interfaceId")
public class InterfaceRecognize implements Serializable, Comparable<InterfaceRecognize> {

	private static final long serialVersionUID = 2266709602408496692L;

	/**
	 * Name under which the NamedQuery above is registered; pass this constant to createNamedQuery
	 * rather than repeating the string.
	 */
	public static final String SELECT = "interfaceRecognize.select";

	@EmbeddedId
	private RecognizePK pk;

	@Column(name = "INTERFACE_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
	private String interfaceId;
	
	/**
	 * No-argument constructor that JPA needs in order to instantiate the entity when it loads
	 * rows.
	 */
	public InterfaceRecognize() { }
	
	/**
	 * Sets only the key; interfaceId stays null until setInterfaceId is called.
	 */
	public InterfaceRecognize(RecognizePK pk) {
		this.pk = pk;
	}
	
	public RecognizePK getPk() {
		return pk;
	}

	public void setPk(RecognizePK pk) {
		this.pk = pk;
	}

    public String getInterfaceId() {
		return interfaceId;
	}

	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

    /**
     * Orders by key alone; this.pk must not be null.
     */
    @Override
    public int compareTo(InterfaceRecognize o) {
        return pk.compareTo(o.pk);
    }
}
