package com.quaredex.igate.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.jgroups.Address;

/**
 * Collects the responses of cluster members to one request.
 */
public class ResponseCollector<T> {

	/**
	 * Id that the responses carry back.
	 */
	public final String requestId = UUID.randomUUID().toString();

	/**
	 * Zero or fewer expected responses makes both waits return at once.
	 */
	private final int expected;
	private final Map<Address, T> responses = new LinkedHashMap<>();

	/**
	 * @param expected number of responses that completes the request
	 */
	public ResponseCollector(int expected) {
		this.expected = expected;
	}

	/**
	 * Adds the response of a member and wakes the waiters.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void add(Address source, Object response) {
		// A second response from the same member replaces the first, so the count is of members,
		// not messages.
		responses.put(source, (T) response);
		notifyAll();
	}

	/**
	 * Waits at most timeout ms for a first response.
	 */
	public void waitForFirstResponses(long timeout) {
		// With expected 0 the wait ends at once; otherwise one response is enough.
		waitFor(Math.min(1, expected), timeout);
	}

	/**
	 * Waits at most timeout ms for all expected responses.
	 */
	public void waitForAllResponses(long timeout) {
		waitFor(expected, timeout);
	}

	/**
	 * An interrupt ends the wait and stays set on the thread.
	 */
	private synchronized void waitFor(int count, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		try {
			// The loop absorbs spurious and early wakeups; left is recomputed from the fixed end
			// so the total stays at timeout ms, and a timeout of 0 or less does not wait.
			for (long left = timeout; count > responses.size() && 0 < left; left = end - System.currentTimeMillis())
				wait(left);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns the members that have responded so far.
	 */
	public synchronized Collection<Address> getResponseAddresses() {
		return new ArrayList<>(responses.keySet());
	}

	/**
	 * Returns the response of a member.
	 */
	public synchronized T getResponse(Address source) {
		return responses.get(source);
	}
}
