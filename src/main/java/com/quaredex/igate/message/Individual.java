package com.quaredex.igate.message;

import java.io.Serializable;
import java.util.Collection;

/**
 * Individual info<br>
 * (Individual 형식 record/array의 정보)
 */
public class Individual implements Serializable {
	
	/** Serial Version UID */
	private static final long serialVersionUID = -3793670788851984017L;
	
	/** Individual ID */
	public final String individualId;
	/** Record/Array individual path in Record */
	public final String individualPath;
	/** Record ID */
	public final String recordId;
	/** Service ID */
	public final String serviceId;
	/** Target forms */
	public final Collection<String> targetForms;

	/**
	 * Constructor
	 * @param individualId individualId
	 * @param individualPath individualPath
	 * @param recordId recordId
	 * @param serviceId serviceId
	 * @param targetForms targetForms
	 */
	public Individual(String individualId, String individualPath, String recordId, String serviceId, Collection<String> targetForms) {
		// Values are stored exactly as given: targetForms is kept as the same collection object,
		// so later changes made through it show here.
		this.individualId = individualId;
		this.individualPath = individualPath;
		this.recordId = recordId;
		this.serviceId = serviceId;
		// The collection's own elements are not serialized by this class, so they must be
		// serializable for an Individual to be serialized.
		this.targetForms = targetForms;
	}
}
