package com.quaredex.igate.context;

/**
 * Static getValue calls forward to whatever instance SINGLETON holds at call time, so a subclass
 * must assign it before first use; until then every call throws NullPointerException.
 */
public abstract class PropertyContext {
	
	public static final String CLUSTER = "IgtOption.Cluster";
	
	/**
	 * Unlike the other keys these start with a dot and have no prefix, so they do not form
	 * complete keys on their own.
	 */
	public static final String CLUSTER_NAME = ".Name";
	
	public static final String CLUSTER_ADDRESS = ".Address";

	public static final String CLUSTER_PORT = ".Port";

	public static final String CLUSTER_TYPE = ".Type";

	public static final String CLUSTER_CONFIG = ".Config";

	/** Log Level */
	public static final String LOG_LEVEL = "IgtOption.LogLevel";

	/** run time  */
	public static final String RUNTIME = "IgtOption.Runtime";

	/** Run time Adapter */
	public static final String RUNTIME_ADAPTER = "Adapter";

	/** ReplyAdapter */
	public static final String RUNTIME_REPLY_ADAPTER = "ReplyAdapter";

	/** TraceLog */
	public static final String TRACE_LOG = "IgtOption.TraceLog";
	
	/** BatchLog */
	public static final String BATCH_LOG = "IgtOption.BatchLog";

	public static final String BATCH_LOG_FAIL_LIMIT = "FailLog.Limit";
	
	/** single */
	public static PropertyContext SINGLETON;
	
	/**
	 * @param propertyId
	 * @param propertyKey
	 * @param defaultValue
	 * @return
	 */
	public static String getValue(String propertyId, String propertyKey, String defaultValue) {
		return SINGLETON.getProperty(propertyId, propertyKey, defaultValue);
	}
	
	/**
	 * @param propertyId
	 * @param propertyKey
	 * @param defaultValue
	 * @return
	 */
	public static boolean getValue(String propertyId, String propertyKey, boolean defaultValue) {
		return SINGLETON.getProperty(propertyId, propertyKey, defaultValue);
	}
	
	/**
	 * @param propertyId
	 * @param propertyKey
	 * @param defaultValue
	 * @return
	 */
	public static int getValue(String propertyId, String propertyKey, int defaultValue) {
		// The static type of defaultValue picks the overload: getValue(id, key, 5) reaches the int
		// getProperty, while getValue(id, key, 5L) reaches the long one.
		return SINGLETON.getProperty(propertyId, propertyKey, defaultValue);
	}
	
	/**
	 * @param propertyId
	 * @param propertyKey
	 * @param defaultValue
	 * @return
	 */
	public static long getValue(String propertyId, String propertyKey, long defaultValue) {
		return SINGLETON.getProperty(propertyId, propertyKey, defaultValue);
	}
	
	/**
	 * @param propertyId
	 * @param propertyKey
	 * @param defaultValue
	 * @return
	 */
	protected abstract String getProperty(String propertyId, String propertyKey, String defaultValue);

	/**
	 * @param propertyId
	 * @param propertyKey
	 * @param defaultValue
	 * @return
	 */
	protected abstract boolean getProperty(String propertyId, String propertyKey, boolean defaultValue);

	/**
	 * @param propertyId
	 * @param propertyKey
	 * @param defaultValue
	 * @return
	 */
	protected abstract int getProperty(String propertyId, String propertyKey, int defaultValue);

	/**
	 * @param propertyId
	 * @param propertyKey
	 * @param defaultValue
	 * @return
	 */
	protected abstract long getProperty(String propertyId, String propertyKey, long defaultValue);
	
}
