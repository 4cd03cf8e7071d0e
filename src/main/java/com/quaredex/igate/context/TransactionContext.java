package com.quaredex.igate.context;

public abstract class TransactionContext {

	/** TID */
	public static final String TRANSACTION = "TID";
	
	/** MID */
	public static final String MESSAGE = "MID";
	
	/** IID */
	public static final String INTERFACE = "IID";
	
	/** SID */
	public static final String SERVICE = "SID";
	
	/**
	 * Only subclasses or this package can set it, and getInstance returns null until one does.
	 */
	protected static TransactionContext SINGLETON;
	
	/**
	 * @return
	 */
	public static TransactionContext getInstance() {
		return SINGLETON;
	}

	/**
	 * @param variableId
	 * @param defaultValue
	 * @return
	 */
	public static <T> T getValue(String variableId, T defaultValue) {
		// T comes from defaultValue at the call site.
		return SINGLETON.doGetValue(variableId, defaultValue);
	}

	/**
	 * @param variableId
	 * @param defaultValue
	 * @return
	 */
	protected abstract <T> T doGetValue(String variableId, T defaultValue);

}
