/*
 * Maps one row of IGT_QUERY: a stored SQL statement with its type code, data source name, optional
 * input and output record ids, logging flag and audit columns. Unlike Operation, it has no child
 * tables. Related Record objects, parameter fields and sample results live only in transient
 * fields that callers fill after loading. Queries sort by queryId.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Group;
import com.quaredex.imanager.repository.Name;
import com.quaredex.imanager.repository.PrivilegedMeta;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity
@Table (name = "IGT_QUERY")
@Proxy (lazy = false)
public class Query implements Serializable, Comparable<Query>, PrivilegedMeta {
	private static final long serialVersionUID = -8223701358924115425L;
	
	// Codes stored in queryType; a new Query starts as QUERY_TYPE_NONE, a single blank, until one
	// is set.
	public static final char QUERY_TYPE_NONE = ' ';
	
	public static final char QUERY_TYPE_FETCH = 'F'; // FETCH
	
	public static final char QUERY_TYPE_SELECT = 'S'; // SELECT
	
	public static final char QUERY_TYPE_UPDATE = 'U'; // INSERT, UPDATE, DELETE
	
	public static final char QUERY_TYPE_BATCH = 'B';
	
	public static final String PROPT_QUERY_DATA_SOURCE = "List.Query.DataSource";
	
	public static final String FIELD_BODY = "body";
	
	public static final String FIELD_COUNT = "count";
	
	// Primary key, and the sole field that compareTo reads.
	@Id
	@Column (name = "QUERY_ID")
	@FieldRestriction (unformalize = 'B', nullable = false, where = 'k')
	private String queryId;
	
	@Column (name = "QUERY_NAME")
	@FieldRestriction (unformalize = 'B', where = 'I')
	@Name
	private String queryName;
	
	@Column (name = "PRIVILEGE_ID")
	@FieldRestriction (unformalize = 'B', nullable = false, where = 'I')
	private String privilegeId;
	
	// Defaults to 'N' on a new instance; a loaded row replaces it with the stored value.
	@Column (name = "PRIVATE_YN")
	@FieldRestriction (unformalize = 'B', nullable = false)
	private char privateYn = 'N';
	
	@Column (name = "QUERY_TYPE")
	@FieldRestriction (unformalize = 'B', nullable = false, where = 'E')
	private char queryType = QUERY_TYPE_NONE;
	
	@Column (name = "DATA_SOURCE")
	@FieldRestriction (unformalize = 'B', nullable = false)
	private String dataSource;
	
	// MaterializedClobType loads the whole CLOB into this String instead of streaming it, so a
	// long statement is held in memory in full.
	@Lob
	@Type (type = "org.hibernate.type.MaterializedClobType")
	@Column (name = "QUERY_STATEMENT")
	@FieldRestriction (unformalize = 'B', nullable = false)
	private String queryStatement;
	
	// Only the record id is stored; the matching Record object sits in the transient
	// inputRecordObject, and setting either one leaves the other unchanged.
	@Column (name = "INPUT_RECORD_ID")
	@FieldRestriction (unformalize = 'B')
	private String inputRecordId;
	
	// Same split as inputRecordId: outputRecordObject holds the Record itself and is not kept in
	// step with this id.
	@Column (name = "OUTPUT_RECORD_ID")
	@FieldRestriction (unformalize = 'B')
	private String outputRecordId;
	
	// Defaults to 'N', like privateYn.
	@Column (name = "QUERY_LOG_YN")
	@FieldRestriction (unformalize = 'B', nullable = false)
	private char queryLogYn = 'N';
	
	@Group
	@Column (name = "QUERY_GROUP")
	@FieldRestriction (unformalize = 'B', nullable = false, where = 'k')
	private String queryGroup;
	
	@Column (name = "QUERY_DESC")
	@FieldRestriction (unformalize = 'B', where = 'I')
	private String queryDesc;
	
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
	
	// Transient, so it is neither stored nor loaded; it and the three fields below are null after
	// a fetch until a caller sets them.
	@Transient
	private List<Field> parameterFields;
	
	// Held only in memory, as a list of string arrays, and never written to IGT_QUERY.
	@Transient
	private List<String[]> sampleResult;
	
	@Transient
	private Record inputRecordObject;
	
	@Transient
	private Record outputRecordObject;
	
	// JPA needs this no-argument constructor to build instances when loading rows.
	public Query () {
		super ();
	}
	
	// Sets only the id and leaves the other fields at their initial values, which is enough for
	// ordering by compareTo.
	public Query (String queryId) {
		super ();
		this.queryId = queryId;
	}

	public String getQueryId () {
		return queryId;
	}

	public void setQueryId (String queryId) {
		this.queryId = queryId;
	}

	public String getQueryName () {
		return queryName;
	}

	public void setQueryName (String queryName) {
		this.queryName = queryName;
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

	public char getQueryType () {
		return queryType;
	}

	public void setQueryType (char queryType) {
		this.queryType = queryType;
	}

	public String getDataSource () {
		return dataSource;
	}

	public void setDataSource (String dataSource) {
		this.dataSource = dataSource;
	}

	public String getQueryStatement () {
		return queryStatement;
	}

	public void setQueryStatement (String queryStatement) {
		this.queryStatement = queryStatement;
	}

	public String getInputRecordId () {
		return inputRecordId;
	}

	public void setInputRecordId (String inputRecordId) {
		this.inputRecordId = inputRecordId;
	}

	public String getOutputRecordId () {
		return outputRecordId;
	}

	public void setOutputRecordId (String outputRecordId) {
		this.outputRecordId = outputRecordId;
	}

	public char getQueryLogYn () {
		return queryLogYn;
	}

	public void setQueryLogYn (char queryLogYn) {
		this.queryLogYn = queryLogYn;
	}

	public String getQueryGroup () {
		return queryGroup;
	}

	public void setQueryGroup (String queryGroup) {
		this.queryGroup = queryGroup;
	}

	public String getQueryDesc () {
		return queryDesc;
	}

	public void setQueryDesc (String queryDesc) {
		this.queryDesc = queryDesc;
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

	public List<Field> getParameterFields () {
		return parameterFields;
	}

	public void setParameterFields (List<Field> parameterFields) {
		this.parameterFields = parameterFields;
	}

	public List<String[]> getSampleResult () {
		return sampleResult;
	}

	public void setSampleResult (List<String[]> sampleResult) {
		this.sampleResult = sampleResult;
	}

	public Record getInputRecordObject () {
		return inputRecordObject;
	}

	public void setInputRecordObject (Record inputRecordObject) {
		this.inputRecordObject = inputRecordObject;
	}

	public Record getOutputRecordObject () {
		return outputRecordObject;
	}

	public void setOutputRecordObject (Record outputRecordObject) {
		this.outputRecordObject = outputRecordObject;
	}

	// Sorts by String.compareTo on queryId, so "Q10" comes before "Q2". Both ids must be non-null,
	// or it throws NullPointerException.
	@Override
	public int compareTo (Query query) {
		return queryId.compareTo (query.queryId);
	}

}
