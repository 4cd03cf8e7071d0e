/*
 * Obtains a session for the adapter whose id ap carries, trying the outbound connectors registered
 * under that id. A subclass decides which connectors are tried and in what order. execute may
 * temporarily put the looked-up adapter into ap and restores the previous one in a finally block.
 * getSession stops at the first connector that succeeds, and throws only when all of them fail.
 */
package com.quaredex.igate.activity.connector;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.IOutBoundConnector;
import com.quaredex.igate.connector.testing.TestingConnector;
import com.quaredex.igate.exception.IGateAdapterException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.rule.activity.AbstractActivity;

import java.util.Objects;
import java.util.SortedSet;

/**
 * <p>아답터에 설정된 아웃바운드 커넥터로부터 세션을 얻기 위한 액티비티를 작성하기 위해 상속받는 추상클래스입니다.
 */
public abstract class AbstractGetOutboundSession extends AbstractActivity {
	public AbstractGetOutboundSession(Activity meta) {
		super(meta);
	}

	/**
	 * The iteration order of the returned set is the order in which getSession tries the
	 * connectors.
	 */
	protected abstract SortedSet<IOutBoundConnector> getSortedConnectorSet(IOutBoundConnector[] cons, AdapterParameter ap) throws IGateException;

	@Override
	public int execute(Object... param) throws IGateException {
		AdapterParameter ap = (AdapterParameter) param[0];

		// A testing connector ends the activity at once without asking any connector for a
		// session.
		if (ap.getConnector() instanceof TestingConnector) {
			return 0;
		}

		Adapter orgAdapter = null;

		// orgAdapter stays null when the adapter already matches, so the finally block leaves ap
		// unchanged. It also stays null when ap had no adapter, so the looked-up adapter stays in
		// ap afterwards.
		if (null == ap.getAdapter() || !Objects.equals(ap.getAdapterId(), ap.getAdapter().getAdapterId())) {
			orgAdapter = ap.getAdapter();
			ap.setAdapter(AdapterManagerBean.getInstance().get(ap.getAdapterId()));
		}

		try {
			getSession(getSortedConnectorSet(AdapterManagerBean.getInstance().getRegistered(ap.getAdapterId()), ap), ap);
		} finally {
			if (null != orgAdapter) {
				ap.setAdapter(orgAdapter);
			}
		}

		return 0;
	}

	protected void getSession(SortedSet<IOutBoundConnector> cons, AdapterParameter ap) throws IGateException {
		// exception keeps the first IGateException. th keeps the first other Throwable, but only
		// while no IGateException has been seen.
		Throwable th = null;
		IGateException exception = null;

		for (IOutBoundConnector con : cons) {
			try {
				con.getSession(ap);
				// The first connector that yields a session ends the search; the connectors after
				// it are not tried.
				return;
			} catch (Throwable e) {
				// Once an IGateException is recorded, later failures are only logged.
				if (null == exception) {
					if (e instanceof IGateException) {
						exception = (IGateException) e;
					} else if (null == th) {
						th = e;
					}
				}

				if (logger.isWarnEnabled()) {
					logger.warn(e.getMessage(), e);
				}
			}
		}

		// No connector returned a session: rethrow the first IGateException or wrap the first other failure
		if (null == exception) {
			// With an empty connector set, th is still null, so the new exception has no cause.
			exception = new IGateAdapterException(ap.getAdapterId(), th, "EGRT0063", "[EGRT0063] There is no normal connector on the adapter {0}", new Object[] { ap.getAdapterId() });
		}

		throw exception;
	}
}
