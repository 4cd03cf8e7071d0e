package com.quaredex.imanager.repository;

/**
 * The outcome of a call on one instance.
 */
public class InstanceResult {

	private String instanceId;

	/**
	 * False until set, so a result from either constructor reads as a failure.
	 */
	private boolean success;

	/**
	 * Holds the answer on success and the error text on failure; success tells which.
	 */
	private String response;

	/**
	 * Needed by mappers that create the object before setting its properties.
	 */
	public InstanceResult() {
	}

	/**
	 * @param instanceId
	 *            the instance called
	 */
	public InstanceResult(String instanceId) {
		this.instanceId = instanceId;
	}

	/** @return the instance called */
	public String getInstanceId() {
		return instanceId;
	}

	/** @param instanceId the instance called */
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	/** @return whether the call succeeded */
	public boolean isSuccess() {
		return success;
	}

	/** @param success whether the call succeeded */
	public void setSuccess(boolean success) {
		this.success = success;
	}

	/** @return the answer, or the error text */
	public String getResponse() {
		return response;
	}

	/** @param response the answer, or the error text */
	public void setResponse(String response) {
		this.response = response;
	}
}
