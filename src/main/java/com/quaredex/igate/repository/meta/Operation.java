/*
 * Maps one operation row of IGT_OPERATION together with six child collections, parameters and five
 * kinds of references, each loaded eagerly and owned through the children's operation field.
 * Scalar settings are plain columns, while the class bytes and rule bytes are blobs, and
 * getOperationRuleStr decodes the rule bytes as UTF-8 text on each call. A few transient fields
 * carry in-memory state, such as a parsed dom4j Document and a dirty flag, and are never stored.
 * Identity, hashing and sort order all use operationId alone.
 */
package com.quaredex.igate.repository.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.imanager.repository.EmbeddedMeta;
import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Group;
import com.quaredex.imanager.repository.Name;
import com.quaredex.imanager.repository.PrivilegedMeta;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.dom4j.Document;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity
@Table (name = "IGT_OPERATION")
@Proxy (lazy = false)
public class Operation implements Serializable, Comparable<Operation>, PrivilegedMeta, EmbeddedMeta {
	private static final long serialVersionUID = -911974406124236452L;
	
	// Codes stored in operationType; a new instance starts as OP_TYPE_NONE, a single blank.
	public static final char OP_TYPE_NONE = ' ';
	
	public static final char OP_TYPE_ADPTER = 'A';
	
	public static final char OP_TYPE_INTERFACE = 'I';
	
	public static final char OP_TYPE_SERVICE = 'S';
	
	public static final char OP_TYPE_JOB = 'J';
	
	public static final char OP_TYPE_USER = 'U';
	
	// Codes for xaTransactionAttribute; that field's default 'S' equals XA_TRAN_SUPPORTS.
	public static final char XA_TRAN_REQUIRED = 'R';
	
	public static final char XA_TRAN_SUPPORTS = 'S';
	
	public static final char XA_TRAN_MANDATORY = 'M';
	
	public static final char XA_TRAN_REQUIRES_NEW = 'N';
	
	public static final char XA_TRAN_NOT_SUPPORTED = 'X';
	
	// Primary key, and the only field read by equals, hashCode and compareTo, so changing it on an
	// object already held in a hash set or sorted set leaves that object filed under its old id.
	@Id
	@Column (name = "OPERATION_ID")
	@FieldRestriction (unformalize = 'B', nullable = false, where = 'k')
	private String operationId;
	
	@Column (name = "OPERATION_NAME")
	@FieldRestriction (unformalize = 'B', where = 'I')
	@Name
	private String operationName;
	
	@Column (name = "PRIVILEGE_ID")
	@FieldRestriction (unformalize = 'B', nullable = false, where = 'I')
	private String privilegeId;
	
	// Defaults to 'N' on a new instance; JPA overwrites it with the stored value when loading.
	@Column (name = "PRIVATE_YN")
	@FieldRestriction (unformalize = 'B', nullable = false)
	private char privateYn = 'N';
	
	@Column (name = "OPERATION_TYPE")
	@FieldRestriction (unformalize = 'E', nullable = false)
	private char operationType = OP_TYPE_NONE;
	
	@Column (name = "OPERATION_LOG_LEVEL")
	@FieldRestriction (unformalize = 'B', nullable = false)
	private String operationLogLevel;
	
	@Column (name = "XA_TRANSACTION_ATTRIBUTE")
	@FieldRestriction (unformalize = 'B', nullable = false)
	private char xaTransactionAttribute = 'S';
				
	// MaterializedBlobType reads the whole blob into this byte array instead of streaming it.
	@Lob
	@Type (type = "org.hibernate.type.MaterializedBlobType")
	@Column (name = "OPERATION_CLASS")
	private byte[] operationClass;
	
	// Raw rule bytes; getOperationRuleStr turns them into text, decoding as UTF-8.
	@Lob
	@Type (type = "org.hibernate.type.MaterializedBlobType")
	@Column (name = "OPERATION_RULE")
	private byte[] operationRule;
	
	@Group
	@Column (name = "OPERATION_GROUP")
	@FieldRestriction (unformalize = 'B', nullable = false, where = 'k')
	private String operationGroup;
	
	@Column (name = "OPERATION_DESC")
	@FieldRestriction (unformalize = 'B', where = 'I')
	private String operationDesc;
	
	// A plain column, not @Version, so JPA neither increments nor checks it, and nothing in this
	// class changes it.
	@Column (name = "UPDATE_VERSION")
	private int updateVersion;
	
	@Column (name = "UPDATE_TIMESTAMP")
	private Timestamp updateTimestamp;
	
	@Column (name = "UPDATE_USER_ID")
	private String updateUserId;
	
	@Column (name = "LOCK_USER_ID")
	private String lockUserId;
	
	// Cascade ALL with orphanRemoval means saving or deleting the Operation does the same to its
	// parameters, and a parameter dropped from this list is deleted on flush. @OrderBy sorts
	// loaded rows by the key's operationId, then by parameterOrder, so orders 1, 2, 10 come back
	// in that numeric order.
	@OneToMany (cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "operation", orphanRemoval = true)
	@OrderBy ("pk.operationId, pk.parameterOrder")
	@Fetch (FetchMode.SELECT)
	@FieldRestriction (childClass = OperationParameter.class)
	private List<OperationParameter> operationParameters;
	
	// Same cascade and orphan rules as operationParameters, but with no @OrderBy, so this list and
	// the four below come back in whatever order the database returns.
	@OneToMany (cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "operation", orphanRemoval = true)
	@Fetch (FetchMode.SELECT)
	private List<ReferenceActivity> referenceActivities;
	
	@OneToMany (cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "operation", orphanRemoval = true)
	@Fetch (FetchMode.SELECT)
	private List<ReferenceOperation> referenceOperations;
	
	@OneToMany (cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "operation", orphanRemoval = true)
	@Fetch (FetchMode.SELECT)
	private List<ReferenceQuery> referenceQueries;
	
	@OneToMany (cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "operation", orphanRemoval = true)
	@Fetch (FetchMode.SELECT)
	private List<ReferenceMapping> referenceMappings;
	
	@OneToMany (cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "operation", orphanRemoval = true)
	@Fetch (FetchMode.SELECT)
	private List<ReferenceService> referenceServices;
	
	// @Transient fields are neither stored nor loaded, so after a fetch they hold their
	// initializer values: false, false, null and null.
	@Transient
	private boolean operationRuleDirty = false;
	
	// @JsonIgnore also keeps this flag and the parsed document out of Jackson's JSON output.
	@Transient
	@JsonIgnore
	private boolean embedded = false;
	
	@Transient
	@JsonIgnore
	private Document operationDocument;
	
	@Transient
	private String operationRuleStr;
	
	// JPA needs this no-argument constructor to build instances when loading rows.
	public Operation () {
		super ();
	}
	
	// Because equals and hashCode read only operationId, an instance built here can serve as a
	// lookup key that matches a fully loaded Operation with the same id.
	public Operation (String operationId) {
		super ();
		this.operationId = operationId;
	}

	public String getOperationId () {
		return operationId;
	}

	public void setOperationId (String operationId) {
		this.operationId = operationId;
	}

	public String getOperationName () {
		return operationName;
	}

	public void setOperationName (String operationName) {
		this.operationName = operationName;
	}

	public String getPrivilegeId () {
		return privilegeId;
	}

	public void setPrivilegeId (String privilegeId) {
		this.privilegeId = privilegeId;
	}

	public char getPrivateYn () {
		return privateYn;
	}

	public void setPrivateYn (char privateYn) {
		this.privateYn = privateYn;
	}

	public char getOperationType () {
		return operationType;
	}

	public void setOperationType (char operationType) {
		this.operationType = operationType;
	}

	public String getOperationLogLevel () {
		return operationLogLevel;
	}

	public void setOperationLogLevel (String operationLogLevel) {
		this.operationLogLevel = operationLogLevel;
	}
	
	public char getXaTransactionAttribute () {
		return xaTransactionAttribute;
	}

	public void setXaTransactionAttribute (char xaTransactionAttribute) {
		this.xaTransactionAttribute = xaTransactionAttribute;
	}

	public byte[] getOperationClass () {
		return operationClass;
	}

	public void setOperationClass (byte[] operationClass) {
		this.operationClass = operationClass;
	}

	public byte[] getOperationRule () {
		return operationRule;
	}

	public void setOperationRule (byte[] operationRule) {
		this.operationRule = operationRule;
	}

	public String getOperationGroup () {
		return operationGroup;
	}

	public void setOperationGroup (String operationGroup) {
		this.operationGroup = operationGroup;
	}

	public String getOperationDesc () {
		return operationDesc;
	}

	public void setOperationDesc (String operationDesc) {
		this.operationDesc = operationDesc;
	}

	public int getUpdateVersion () {
		return updateVersion;
	}

	public void setUpdateVersion (int updateVersion) {
		this.updateVersion = updateVersion;
	}

	public Timestamp getUpdateTimestamp () {
		return updateTimestamp;
	}

	public void setUpdateTimestamp (Timestamp updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public String getUpdateUserId () {
		return updateUserId;
	}

	public void setUpdateUserId (String updateUserId) {
		this.updateUserId = updateUserId;
	}

	public String getLockUserId () {
		return lockUserId;
	}

	public void setLockUserId (String lockUserId) {
		this.lockUserId = lockUserId;
	}

	public List<OperationParameter> getOperationParameters () {
		return operationParameters;
	}

	public void setOperationParameters (List<OperationParameter> operationParameters) {
		this.operationParameters = operationParameters;
	}

	public List<ReferenceActivity> getReferenceActivities () {
		return referenceActivities;
	}

	public void setReferenceActivities (List<ReferenceActivity> referenceActivities) {
		this.referenceActivities = referenceActivities;
	}

	public List<ReferenceOperation> getReferenceOperations () {
		return referenceOperations;
	}

	public void setReferenceOperations (List<ReferenceOperation> referenceOperations) {
		this.referenceOperations = referenceOperations;
	}

	public List<ReferenceQuery> getReferenceQueries () {
		return referenceQueries;
	}

	public void setReferenceQueries (List<ReferenceQuery> referenceQueries) {
		this.referenceQueries = referenceQueries;
	}

	public List<ReferenceMapping> getReferenceMappings () {
		return referenceMappings;
	}

	public void setReferenceMappings (List<ReferenceMapping> referenceMappings) {
		this.referenceMappings = referenceMappings;
	}

	public List<ReferenceService> getReferenceServices () {
		return referenceServices;
	}

	public void setReferenceServices (List<ReferenceService> referenceServices) {
		this.referenceServices = referenceServices;
	}
	
	public boolean isOperationRuleDirty () {
		return operationRuleDirty;
	}

	public void setOperationRuleDirty (boolean operationRuleDirty) {
		this.operationRuleDirty = operationRuleDirty;
	}

	public boolean isEmbedded () {
		return embedded;
	}

	public void setEmbedded (boolean embedded) {
		this.embedded = embedded;
	}

	public Document getOperationDocument () {
		return operationDocument;
	}

	public void setOperationDocument (Document operationDocument) {
		this.operationDocument = operationDocument;
	}

	// Decodes operationRule afresh on every call: null bytes give an empty string, and bytes
	// {0x61, 0x62} give "ab". A decoding failure prints the stack trace and still returns an empty
	// string rather than throwing.
	public String getOperationRuleStr () {
		String operationRuleStr = "";
		try {
			operationRuleStr = (null != operationRule)? new String (operationRule, "utf-8"): "";
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
		return operationRuleStr;
	}

	public void setOperationRuleStr (String operationRuleStr) {
		this.operationRuleStr = operationRuleStr;
	}

	@Override
	public boolean equals (Object obj) {
		// Equality rests on operationId alone; a null id throws here, so ids must be set before an
		// Operation is compared or put in a set. hashCode follows operationId as well, so equal
		// Operations hash together in hash collections.
		return obj instanceof Operation && operationId.equals (((Operation)obj).operationId);
	}

	// A null operationId hashes to 0 instead of throwing.
	@Override
	public int hashCode () {
		return (null != operationId)? operationId.hashCode (): 0;
	}

	// Natural order is String.compareTo on the ids, which compares UTF-16 code units, so "OP10"
	// sorts before "OP9". Both ids must be non-null.
	@Override
	public int compareTo (Operation o) {
		return operationId.compareTo (o.operationId);
	}
}
