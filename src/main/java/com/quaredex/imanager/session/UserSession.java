package com.quaredex.imanager.session;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The signed-in user's state in one HTTP session: who and from where, the business privileges, the
 * search state of each browser window (X-IMANAGER-WINDOW) and whether a migration is being received.
 */
@Component
@Scope(value = WebApplicationContext.SCOPE_SESSION, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UserSession implements Serializable {
	private static final long serialVersionUID = -2541306926447395727L;

	/**
	 * Prefix of the role authorities; the other authorities of the user are business privileges.
	 */
	public static final String ROLE_PREFIX = "ROLE_";

	/**
	 * Search state of one window.
	 */
	private static class Window implements Serializable {
		private static final long serialVersionUID = 1L;
		Object where;
		Serializable key;
		int pageNo;
		int pageSize;
	}

	/**
	 * A concurrent map, as the requests of one session may run at once. The map refuses a null
	 * window id.
	 */
	private final Map<String, Window> windows = new ConcurrentHashMap<>();

	/**
	 * Kept per session, not per request, so it stays set until cleared.
	 */
	private boolean migration;

	private static Authentication authentication() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// An anonymous token and an unauthenticated token both count as nobody signed in.
		return null == authentication || authentication instanceof AnonymousAuthenticationToken || !authentication.isAuthenticated() ? null
				: authentication;
	}

	/**
	 * @return the signed-in user's id, or null when nobody is signed in
	 */
	public String getUserId() {
		Authentication authentication = authentication();
		return null == authentication ? null : authentication.getName();
	}

	/**
	 * @return the address the current request comes from
	 */
	public String getRemote() {
		// Needs a current request. Behind a proxy this is the proxy's address.
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getRemoteAddr();
	}

	/**
	 * @return the ids of the business privileges of the signed-in user: the authorities that are
	 *         not roles
	 */
	public Collection<String> getBusinessPrivileges() {
		// A fresh TreeSet each call, so the ids come sorted and without duplicates.
		Collection<String> privileges = new TreeSet<>();
		Authentication authentication = authentication();
		if (null != authentication)
			for (GrantedAuthority authority : authentication.getAuthorities())
				if (null != authority.getAuthority() && !authority.getAuthority().startsWith(ROLE_PREFIX))
					privileges.add(authority.getAuthority());
		return privileges;
	}

	private Window window(String windowId) {
		// Only the setters create a window; the getters read without adding one.
		return windows.computeIfAbsent(windowId, id -> new Window());
	}

	/**
	 * @return the search entity (or other state) kept for the window, or null
	 */
	public Object getWhere(String windowId) {
		Window window = windows.get(windowId);
		return null == window ? null : window.where;
	}

	/**
	 * Keeps the search entity (or other state) for the window.
	 */
	public void setWhere(String windowId, Object where) {
		window(windowId).where = where;
	}

	/**
	 * @return the key of the first row of the window's current page, or null for the first page
	 */
	public Serializable getKey(String windowId) {
		Window window = windows.get(windowId);
		return null == window ? null : window.key;
	}

	/**
	 * Keeps the key of the first row of the window's current page.
	 */
	public void setKey(String windowId, Serializable key) {
		window(windowId).key = key;
	}

	/**
	 * @return the window's current page number, 0 when none
	 */
	public int getPageNo(String windowId) {
		Window window = windows.get(windowId);
		// An unknown window gives 0, the same as an unset field.
		return null == window ? 0 : window.pageNo;
	}

	/**
	 * Keeps the window's current page number.
	 */
	public void setPageNo(String windowId, int pageNo) {
		window(windowId).pageNo = pageNo;
	}

	/**
	 * @return the window's page size, 0 when none
	 */
	public int getPageSize(String windowId) {
		Window window = windows.get(windowId);
		return null == window ? 0 : window.pageSize;
	}

	/**
	 * Keeps the window's page size.
	 */
	public void setPageSize(String windowId, int pageSize) {
		window(windowId).pageSize = pageSize;
	}

	/**
	 * @return whether the request is a migration pushed by another iManager, which writes without
	 *         a signed-in user
	 */
	public boolean isMigration() {
		return migration;
	}

	/**
	 * Marks the session while a pushed migration is being saved.
	 */
	public void setMigration(boolean migration) {
		this.migration = migration;
	}
}
