/*
 * Maps one row of IGT_FILE_REPOSITORY, the record of a received or outgoing file, to a JPA entity
 * loaded without lazy proxies. The named queries carry its state machine: the select queries pick
 * received files in D or F and outgoing ones in R, E or W from a given fileDate on, ordered by
 * createDateTime. The update queries change fileStatus, delivery count and time either by full key
 * or in bulk for one instance. The fields from fromCreateDateTime on are transient search bounds,
 * and isReceived reads only fileStatus.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;

/**
 * One received ('R') or to-be-sent ('S') file kept in the instance's file store. fileStatus of a
 * received file: A receiving, E receive failed, D received, P processing, H handled, F processing
 * failed; of a file to send: M being written, F writing failed, R ready, W waiting for the peer to
 * fetch it, A sending, D sent, E sending failed; of both: X expired, C cancelled.
 */
@Entity
@Table(name = "IGT_FILE_REPOSITORY")
@Proxy(lazy = false)

@NamedQuery(name = "fileRepository.select.recv", query = "FROM FileRepository WHERE pk.fileMode='R' AND pk.fileDate>=:fileDate AND instanceId=:instanceId AND fileStatus IN ('D','F') ORDER BY createDateTime")
@NamedQuery(name = "fileRepository.select.send.adapter", query = "SELECT DISTINCT pk.adapterId FROM FileRepository WHERE pk.fileMode='S' AND pk.fileDate>=:fileDate AND createDateTime<=:createDateTime AND instanceId=:instanceId AND fileStatus IN ('R','E')")
@NamedQuery(name = "fileRepository.select.send.wait", query = "FROM FileRepository WHERE pk.fileMode='S' AND pk.adapterId=:adapterId AND pk.fileDate>=:fileDate AND createDateTime<=:createDateTime AND fileStatus IN ('W','E') ORDER BY createDateTime")
@NamedQuery(name = "fileRepository.select.send.ready", query = "FROM FileRepository WHERE pk.fileMode='S' AND pk.adapterId=:adapterId AND pk.fileDate>=:fileDate AND createDateTime<=:createDateTime AND fileStatus IN ('R','E') ORDER BY createDateTime")
@NamedQuery(name = "fileRepository.select.send.dateNname", query = "FROM FileRepository WHERE pk.fileMode='S' AND pk.adapterId=:adapterId AND pk.fileDate=:fileDate AND pk.fileName=:fileName AND fileStatus IN ('R','W','E') ORDER BY pk.fileSequence")
@NamedQuery(name = "fileRepository.update.status.active", query = "UPDATE FileRepository SET fileStatus='E', lastDeliveryTimestamp=current_timestamp() WHERE fileStatus='A' AND instanceId=:instanceId")
@NamedQuery(name = "fileRepository.update.status.process", query = "UPDATE FileRepository SET fileStatus='D' WHERE fileStatus='P' AND instanceId=:instanceId")
@NamedQuery(name = "fileRepository.update.status.short", query = "UPDATE FileRepository SET fileStatus=:fileStatus WHERE pk=:pk")
@NamedQuery(name = "fileRepository.update.status.middle", query = "UPDATE FileRepository SET fileStatus=:fileStatus, lastDeliveryTimestamp=:lastDeliveryTimestamp WHERE pk=:pk")
@NamedQuery(name = "fileRepository.update.status.full", query = "UPDATE FileRepository SET fileStatus=:fileStatus, lastDeliveryTimestamp=:lastDeliveryTimestamp, deliveryCount=deliveryCount+1 WHERE pk=:pk")
@NamedQuery(name = "fileRepository.update.status.ready", query = "UPDATE FileRepository SET fileStatus=CASE WHEN pk.fileMode='S' THEN 'R' ELSE 'D' END, deliveryCount=0 WHERE pk=:pk")
@NamedQuery(name = "fileRepository.update.status.cancel.r", query = "UPDATE FileRepository SET fileStatus='C' WHERE pk=:pk AND fileStatus IN ('A','E','F')")
@NamedQuery(name = "fileRepository.update.status.cancel.s", query = "UPDATE FileRepository SET fileStatus='C' WHERE pk=:pk AND fileStatus IN ('R','W','E')")
@NamedQuery(name = "fileRepository.update.length", query = "UPDATE FileRepository SET fileLength=:fileLength WHERE pk=:pk")
@NamedQuery(name = "fileRepository.update.offset", query = "UPDATE FileRepository SET fileOffset=:fileOffset, lastDeliveryTimestamp=:lastDeliveryTimestamp WHERE pk=:pk")
@NamedQuery(name = "fileRepository.update.remoteName", query = "UPDATE FileRepository SET fileRemoteName=:fileRemoteName WHERE pk=:pk")
public class FileRepository implements Serializable {

	private static final long serialVersionUID = 1L;

	// Composite key. The queries filter on its fileMode, adapterId, fileDate and fileName parts
	// and order same-name files by fileSequence, while each single-row update matches the whole
	// key.
	@EmbeddedId
	private FileRepositoryPK pk;

	@Column(name = "FILE_PATH")
	private String filePath;

	// Changed on its own by fileRepository.update.length; as a primitive long it is 0 until set.
	@Column(name = "FILE_LENGTH")
	private long fileLength;

	// Written only together with lastDeliveryTimestamp by fileRepository.update.offset, so each
	// change of offset also records a timestamp.
	@Column(name = "FILE_OFFSET")
	private long fileOffset;

	// A primitive char, so it is '\0' until set. cancel.r moves a row to C only from A, E or F,
	// and cancel.s only from R, W or E; from any other status the update matches no row.
	@Column(name = "FILE_STATUS")
	private char fileStatus;

	@Column(name = "INTERFACE_SERVICE_ID")
	private String interfaceServiceId;

	@Column(name = "TRANSACTION_ID")
	private String transactionId;

	// Kept as text, and the queries compare it with <= and sort by it, so chronological order
	// holds only while every value has the same fixed-width format.
	@Column(name = "CREATE_DATE_TIME")
	private String createDateTime;

	// Raised by one only through fileRepository.update.status.full and reset to 0 by
	// update.status.ready, which also sets the status to R for mode S and to D otherwise.
	@Column(name = "DELIVERY_COUNT")
	private int deliveryCount;

	// fileRepository.update.status.active sets this to the database's current_timestamp when it
	// turns every A row of an instance into E.
	@Column(name = "LAST_DELIVERY_TIMESTAMP")
	private Timestamp lastDeliveryTimestamp;

	// Set on its own by fileRepository.update.remoteName.
	@Column(name = "FILE_REMOTE_NAME")
	private String fileRemoteName;

	// The recv, send.adapter, status.active and status.process queries filter by this id, while
	// send.wait, send.ready and send.dateNname match rows of any instance.
	@Column(name = "INSTANCE_ID")
	private String instanceId;

	/** Search range of the screens on createDateTime; not stored. */
	@Transient
	private Timestamp fromCreateDateTime;

	// Together with fromCreateDateTime this bounds a screen search; both are Timestamps, though
	// the stored createDateTime is text.
	@Transient
	private Timestamp toCreateDateTime;

	public FileRepositoryPK getPk() {
		return pk;
	}

	public void setPk(FileRepositoryPK pk) {
		this.pk = pk;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public long getFileOffset() {
		return fileOffset;
	}

	public void setFileOffset(long fileOffset) {
		this.fileOffset = fileOffset;
	}

	public char getFileStatus() {
		return fileStatus;
	}

	public void setFileStatus(char fileStatus) {
		this.fileStatus = fileStatus;
	}

	public String getInterfaceServiceId() {
		return interfaceServiceId;
	}

	public void setInterfaceServiceId(String interfaceServiceId) {
		this.interfaceServiceId = interfaceServiceId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getCreateDateTime() {
		return createDateTime;
	}

	public void setCreateDateTime(String createDateTime) {
		this.createDateTime = createDateTime;
	}

	public int getDeliveryCount() {
		return deliveryCount;
	}

	public void setDeliveryCount(int deliveryCount) {
		this.deliveryCount = deliveryCount;
	}

	public Timestamp getLastDeliveryTimestamp() {
		return lastDeliveryTimestamp;
	}

	public void setLastDeliveryTimestamp(Timestamp lastDeliveryTimestamp) {
		this.lastDeliveryTimestamp = lastDeliveryTimestamp;
	}

	public String getFileRemoteName() {
		return fileRemoteName;
	}

	public void setFileRemoteName(String fileRemoteName) {
		this.fileRemoteName = fileRemoteName;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public Timestamp getFromCreateDateTime() {
		return fromCreateDateTime;
	}

	public void setFromCreateDateTime(Timestamp fromCreateDateTime) {
		this.fromCreateDateTime = fromCreateDateTime;
	}

	public Timestamp getToCreateDateTime() {
		return toCreateDateTime;
	}

	public void setToCreateDateTime(Timestamp toCreateDateTime) {
		this.toCreateDateTime = toCreateDateTime;
	}

	/**
	 * Whether the file has arrived in full, so a peer can no longer resume it: true unless it is
	 * still receiving ('A') or its receipt failed ('E').
	 */
	public boolean isReceived() {
		// For example, status D gives true, while A or E gives false. Only the status is read, not
		// fileMode, so a file to send that is sending (A) or has failed (E) also gives false.
		return 'A' != fileStatus && 'E' != fileStatus;
	}
}
