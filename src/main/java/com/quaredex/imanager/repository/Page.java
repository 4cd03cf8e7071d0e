package com.quaredex.imanager.repository;

import java.io.Serializable;

/**
 * A link to one page of a list: its number, its first entity and the query string that selects it.
 */
public class Page<T> implements Serializable {
	private static final long serialVersionUID = -6042153381786395021L;

	/**
	 * All fields are final, so a Page is fixed once built.
	 */
	private final int pageNo;

	private final T entity;

	private final boolean current;

	/**
	 * Paging goes by key, so this query string, not pageNo, selects the page.
	 */
	private final String keyUrl;

	/**
	 * @param pageNo
	 *            number of the page, from 1
	 * @param entity
	 *            first entity of the page
	 * @param current
	 *            whether this is the page shown
	 * @param keyUrl
	 *            query string of the key of the first entity, e.g. "interfaceId=I1"
	 */
	public Page(int pageNo, T entity, boolean current, String keyUrl) {
		this.pageNo = pageNo;
		this.entity = entity;
		this.current = current;
		this.keyUrl = keyUrl;
	}

	/** @return number of the page, from 1 */
	public int getPageNo() {
		return pageNo;
	}

	/** @return first entity of the page */
	public T getEntity() {
		return entity;
	}

	/** @return whether this is the page shown */
	public boolean isCurrent() {
		return current;
	}

	/** @return query string of the key of the first entity */
	public String getKeyUrl() {
		return keyUrl;
	}
}
