package com.quaredex.igate.activity.connector;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.connector.IOutBoundConnector;
import com.quaredex.igate.repository.meta.Activity;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <p>아답터에 속한 다수의 아웃바운드 커넥터 중 순차적으로(Round robin) 정상적인 커넥터를 선택하여 세션을 생성하여 반환하기 위한 액티비티 로직입니다.
 */
public class ActiveRoundRobineSession extends AbstractGetOutboundSession {
	public ActiveRoundRobineSession(Activity meta) {
		super(meta);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	protected SortedSet<IOutBoundConnector> getSortedConnectorSet(IOutBoundConnector[] cons, AdapterParameter ap) {
		// Orders by priority, then waiting sessions, then sessions in use, then oldest last use,
		// so the least loaded and least recently used connector comes first.
		SortedSet<IOutBoundConnector> conSet = new TreeSet<>(new Comparator<IOutBoundConnector>() {
			@Override
			public int compare(IOutBoundConnector o1, IOutBoundConnector o2) {
				int ret = 0;

				if (0 != (ret = (o1.getPriority() - o2.getPriority()))) {
					return ret;
				}if (0 != (ret = (o1.getSessionWait() - o2.getSessionWait()))) {
					return ret;
				} else if (0 != (ret = (o1.getSessionInuse() - o2.getSessionInuse()))) {
					return ret;
				} else if (0 != (ret = Long.compare(o1.getLastUsedTimestamp(), o2.getLastUsedTimestamp()))) {
					return ret;
				} else {
					// The connector used earlier comes first. Never returns 0, so two connectors
					// that tie are both kept in the TreeSet and not dropped as duplicates.
					return o1.getLastUsedSequence() < o2.getLastUsedSequence() ? -1 : 1;
				}
			}
		});

		for (IOutBoundConnector con : cons) {
			// Only connectors whose status is Normal and that are not blocked are tried.
			if ((Connector.Status.Normal == con.getStatus(false)) && !con.isBlocked()) {
				conSet.add(con);
			}
		}

		// Clears any previous session so one left from an earlier attempt is not reused.
		ap.setSession(null);
		ap.setSessionId(null);

		return conSet;
	}
}
