package com.quaredex.imanager.repository;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a list with the links around it: the pages of its group, and the groups before and
 * after.
 */
public class Pagination<T> implements Serializable {
	private static final long serialVersionUID = 2715931478233541305L;

	/**
	 * Nothing is set at construction, so every getter returns null until the pagination is filled.
	 */
	private List<T> page;

	private Page<T> prev;

	private Page<T> next;

	/**
	 * Links only; the rows of the shown page are in page.
	 */
	private List<Page<T>> pages;

	/** @return the entities of the page shown */
	public List<T> getPage() {
		return page;
	}

	/** @param page the entities of the page shown */
	public void setPage(List<T> page) {
		this.page = page;
	}

	/** @return the last page of the group before, or null */
	public Page<T> getPrev() {
		return prev;
	}

	/** @param prev the last page of the group before, or null */
	public void setPrev(Page<T> prev) {
		this.prev = prev;
	}

	/** @return the first page of the group after, or null */
	public Page<T> getNext() {
		return next;
	}

	/** @param next the first page of the group after, or null */
	public void setNext(Page<T> next) {
		this.next = next;
	}

	/** @return the pages of the group of the page shown */
	public List<Page<T>> getPages() {
		return pages;
	}

	/** @param pages the pages of the group of the page shown */
	public void setPages(List<Page<T>> pages) {
		this.pages = pages;
	}
}
