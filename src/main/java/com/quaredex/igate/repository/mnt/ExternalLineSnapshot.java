/*
 * Carries the status and active/total counts of one external line for Java serialization and JSON
 * output, together with a linked ExternalLine and a numeric status code that stay in memory only.
 */
package com.quaredex.igate.repository.mnt;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.igate.repository.meta.ExternalLine;

import java.io.Serializable;

public class ExternalLineSnapshot implements Serializable {
	
	private static final long serialVersionUID = 5463214745834786501L;
	
	private String externalLineId;
	private String externalLineName;
	private String status;
	private int active;
	private int total;
	
	@JsonIgnore
	private transient ExternalLine externalLine;
	
	@JsonIgnore
	private transient int statusCode;

	public String getExternalLineId() { return externalLineId; }

	public void setExternalLineId(String externalLineId) { this.externalLineId = externalLineId; }

	public String getExternalLineName() { return externalLineName; }

	public void setExternalLineName(String externalLineName) { this.externalLineName = externalLineName; }

	public String getStatus() { return status; }

	public void setStatus(String status) { this.status = status; }

	public int getActive() { return active; }

	public void setActive(int active) { this.active = active; }

	public int getTotal() { return total; }

	public void setTotal(int total) { this.total = total; }

	public ExternalLine getExternalLine() { return externalLine; }

	public void setExternalLine(ExternalLine externalLine) { this.externalLine = externalLine; }

	public int getStatusCode() { return statusCode; }

	public void setStatusCode(int statusCode) { this.statusCode = statusCode; }

}
