/*
 * Typed property lookup by key; each overload takes a default value of its return type.
 */
package com.quaredex.igate.repository;

public interface PropertiedMeta {

	public String getProperty(String key, String defVal);
	
	public int getProperty(String key, int defVal);
	
	public long getProperty(String key, long defVal);
	
	public boolean getProperty(String key, boolean defVal);
	
}
