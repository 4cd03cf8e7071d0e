/*
 * Maps a row of IGT_ONLINE_HEADER_MAPPING, identified by an embedded OnlineHeaderMappingPolicyPK,
 * holding four mapping ids as plain string columns. None of the ids is mapped as an association,
 * so nothing here checks that an id names an existing mapping. A null id simply leaves its column
 * null. The entity has no child collections and takes part in no cascade.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * <pre>
 * com.quaredex.igate.repository.meta
 *     - OnlineHeaderMappingPolicy.java
 * 
 * 온라인 매핑 헤더정책 도메인
 * 
 * </pre>
 * 
 */
@Entity
@Table(name="IGT_ONLINE_HEADER_MAPPING")
@Proxy(lazy=false)
public class OnlineHeaderMappingPolicy implements Serializable {
	
	private static final long serialVersionUID = -1608806620272649381L;

    @EmbeddedId
    private OnlineHeaderMappingPolicyPK pk;
    /**
     * Each of the four ids carries the same FieldRestriction marker as the tagged MonitorComponent
     * fields; any effect comes from whatever reads that annotation, not from this class.
     */
    @Column(name="REQUEST_MAPPING_ID")
    @FieldRestriction(unformalize='B')
    private String requestMappingId;
    @Column(name="RESPONSE_MAPPING_ID")
    @FieldRestriction(unformalize='B')
    private String responseMappingId;
    @Column(name="REPLY_MAPPING_ID")
    @FieldRestriction(unformalize='B')
    private String replyMappingId;
    @Column(name="CREATE_MAPPING_ID")
    @FieldRestriction(unformalize='B')
    private String createMappingId;
    
    
	public OnlineHeaderMappingPolicyPK getPk() {
		return pk;
	}
	public void setPk(OnlineHeaderMappingPolicyPK pk) {
		this.pk = pk;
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
	public String getReplyMappingId() {
		return replyMappingId;
	}
	public void setReplyMappingId(String replyMappingId) {
		this.replyMappingId = replyMappingId;
	}
	public String getCreateMappingId() {
		return createMappingId;
	}
	public void setCreateMappingId(String createMappingId) {
		this.createMappingId = createMappingId;
	}
}
