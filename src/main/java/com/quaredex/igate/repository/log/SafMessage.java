package com.quaredex.igate.repository.log;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

/**
 * SAF(Store and Forward) 메시지 엔터티 클래스
 */
@Entity
@Table(name = "IGT_SAF_MESSAGE")
@Proxy(lazy = false)
@NamedQuery(name = SafMessage.UPDATE_STATUS, query = "UPDATE SafMessage SET safStatus=:safStatus WHERE pk=:pk")
public class SafMessage implements Serializable {

	/* serial version uid */
	private static final long serialVersionUID = -5860022633023248118L;

	/**
	 * SAF 메시지 준비
	 */
	public final static char STATUS_READY = 'R';
	
	/**
	 * SAF 메시지 전송 시작
	 */
	public final static char STATUS_ACTIVE = 'A';
	
	/**
	 * SAF 메시지 전송 완료
	 */
	public final static char STATUS_DONE = 'D';
	
	/**
	 * SAF 메시지 만료
	 */
	public final static char STATUS_EXPIRED = 'E';
	
	/**
	 * SAF 메시지 취소
	 */
	public final static char STATUS_CANCEL = 'C';
	 
	/**
	 * Name of the bulk JPQL update declared on this class; it rewrites only SAF_STATUS for the row
	 * whose embedded key equals the pk parameter. Being a bulk update, it bypasses entities
	 * already loaded in the persistence context, so those keep their old status until refreshed.
	 */
	public static final String UPDATE_STATUS = "safMessage.update.status";

	/* 기본키 */
	@EmbeddedId
	private SafMessagePK pk;
	
	/* 트랜잭션ID */
	@Column(name = "TRANSACTION_ID")
	@FieldRestriction(where = 'k')
	private String transactionId;

	/* 최초 메시지ID */
	@Column(name = "MESSAGE_ID")
	private String messageId;

	/* 인터페이스ID */
	@Column(name = "INTERFACE_ID")
	@FieldRestriction(where = 'I')
	private String interfaceId;

	/* 서비스ID */
	@Column(name = "SERVICE_ID")
	@FieldRestriction(where = 'I')
	private String serviceId;

	/* 메시지 */
	@Lob
	@Type(type = "org.hibernate.type.MaterializedBlobType")
	@Column(name = "MESSAGE")
	private byte[] message;

	/* 메시지 컨텍스트 */
	@Lob
	@Type(type = "org.hibernate.type.MaterializedBlobType")
	@Column(name = "CONTEXT")
	private byte[] context;

	/* 우선순위 */
	@Column(name = "PRIORITY")
	private int priority;
	
	/* SAF 메시지 상태 */
	@Column(name = "SAF_STATUS")
	@FieldRestriction(unformalize='B', nullable=false, where='E')
	private char safStatus = ' ';
	
	/**
	 * Not mapped to a column. Together with toCreateDateTime it can carry a creation time range on
	 * a search template; it is never stored.
	 */
	@Transient
	private Timestamp fromCreateDateTime;
	
	/**
	 * Upper bound of the transient creation time range; like the lower bound, it is not persisted
	 * and is lost after a reload.
	 */
	@Transient
	private Timestamp toCreateDateTime;
	
	/**
	 * SAF 메시지 기본키를 반환
	 *
	 * @return the SAF 메시지 기본키
	 */
	public SafMessagePK getPk() {
		// May be null on a fresh instance, because the default constructor leaves the key unset
		// until setPk is called.
		return pk;
	}

	/**
	 * 주어진 SAF 메시지 기본키를 설정
	 *
	 * @param pk 기본키
	 */
	public void setPk(SafMessagePK pk) {
		this.pk = pk;
	}

	/**
	 * 트랜잭션 ID를 반환
	 *
	 * @return the 트랜잭션 ID
	 */
	public String getTransactionId() {
		return transactionId;
	}

	/**
	 * 주어진 트랜잭션ID를 설정
	 *
	 * @param transactionId 트랜잭션ID
	 */
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * 메시지 ID를 반환
	 *
	 * @return the 메시지 ID
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * 주어진 메시지 ID를 설정
	 *
	 * @param messageId 메시지 ID
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * 인터페이스ID를 반환
	 *
	 * @return the 인터페이스ID
	 */
	public String getInterfaceId() {
		return interfaceId;
	}

	/**
	 * 주어진 인터페이스ID를 설정
	 *
	 * @param interfaceId 인터페이스ID
	 */
	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

	/**
	 * 서비스ID를 반환
	 *
	 * @return the 서비스ID
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * 주어진 서비스ID를 설정
	 *
	 * @param serviceId 서비스ID
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * 메시지를 반환
	 *
	 * @return the 메시지
	 */
	public byte[] getMessage() {
		return message;
	}

	/**
	 * 주어진 메시지를 설정
	 *
	 * @param message 메시지
	 */
	public void setMessage(byte[] message) {
		this.message = message;
	}

	/**
	 * 메시지 컨텍스트를 반환
	 *
	 * @return the 메시지 컨텍스트
	 */
	public byte[] getContext() {
		return context;
	}

	/**
	 * 주어진 메시지 컨텍스트를 설정
	 *
	 * @param context 메시지 컨텍스트
	 */
	public void setContext(byte[] context) {
		this.context = context;
	}

	/**
	 * 우선순위을 반환
	 *
	 * @return the 우선순위
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * 주어진 우선순위을 설정
	 *
	 * @param priority 우선순위
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	/**
	 * SAF 메시지 상태를 반환
	 *
	 * @return the SAF 메시지 상태
	 */
	public char getSafStatus() {
		return safStatus;
	}
	
	/**
	 * 주어진 SAF 메시지 상태를 설정
	 *
	 * @param safStatus  SAF 메시지 상태
	 */
	public void setSafStatus(char safStatus) {
		// The value is not checked against the STATUS_ constants. Any character is stored,
		// including the blank default.
		this.safStatus = safStatus;
	}

	/**
	 * Returns the lower bound of the search range, or null when it is unset; it is never loaded
	 * from the table.
	 */
	public Timestamp getFromCreateDateTime() {
		return fromCreateDateTime;
	}

	public void setFromCreateDateTime(Timestamp fromCreateDateTime) {
		this.fromCreateDateTime = fromCreateDateTime;
	}

	/**
	 * Returns the upper bound of the search range, or null when it is unset.
	 */
	public Timestamp getToCreateDateTime() {
		return toCreateDateTime;
	}

	public void setToCreateDateTime(Timestamp toCreateDateTime) {
		this.toCreateDateTime = toCreateDateTime;
	}
}
