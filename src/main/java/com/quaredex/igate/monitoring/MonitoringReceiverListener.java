/*
 * Receives monitoring events as callbacks, one method per event kind. Notice messages and
 * connector, queue, thread pool and instance snapshots are ignored here. Abnormal interface and
 * service transactions are logged at info level. Each of the two logging methods fills six fields
 * from the snapshot into its matching template in placeholder order.
 */
package com.quaredex.igate.monitoring;

import com.quaredex.igate.repository.mnt.ConnectorSnapshot;
import com.quaredex.igate.repository.mnt.InstanceSnapshot;
import com.quaredex.igate.repository.mnt.NoticeMessage;
import com.quaredex.igate.repository.mnt.QueueSnapshot;
import com.quaredex.igate.repository.mnt.ThreadPoolSnapshot;
import com.quaredex.igate.repository.mnt.TransactionSnapshot;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.message.MessageLog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 모니터링 수신기 이벤트 리스너
 *
 */
public class MonitoringReceiverListener {

	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	public void onNoticeMessage(NoticeMessage noticeMessage) {
	}

	public void onConnectorSnapshot(ConnectorSnapshot connectorSnapshot) {
	}

	public void onQueueSnapshot(QueueSnapshot queueSnapshot) {
	}

	public void onThreadPoolSnapshot(ThreadPoolSnapshot threadPoolSnapshot) {
	}

	public void onInstanceSnapshot(InstanceSnapshot instanceSnapshot) {
	}

	public void onAbnormalInterfaceTransaction(TransactionSnapshot transactionSnapshot) {
		// Checked first so the timestamp formatting and argument array are skipped when info
		// logging is off.
		if (logger.isInfoEnabled()) {
			// Fills {0} formatted timestamp, {1} transaction id, {2} adapter id, {3} instance id,
			// {4} interface service id, {5} its name.
			MessageLog.info(logger, MonitoringMessage.LOST_INTERFACE, MonitoringMessage.LOST_INTERFACE_MESSAGE,
					new Object[] { PatternUtils.dateFormatConverter.format(transactionSnapshot.getSnapshotTimestamp()),
							transactionSnapshot.getTransactionId(), transactionSnapshot.getAdapterId(), transactionSnapshot.getInstanceId(),
							transactionSnapshot.getInterfaceServiceId(), transactionSnapshot.getInterfaceServiceName() });
		}
	}

	public void onAbnormalServiceTransaction(TransactionSnapshot transactionSnapshot) {
		if (logger.isInfoEnabled()) {
			// Same six fields and order as the interface case, under the lost service code and
			// template.
			MessageLog.info(logger, MonitoringMessage.LOST_SERVICE, MonitoringMessage.LOST_SERVICE_MESSAGE,
					new Object[] { PatternUtils.dateFormatConverter.format(transactionSnapshot.getSnapshotTimestamp()),
							transactionSnapshot.getTransactionId(), transactionSnapshot.getAdapterId(), transactionSnapshot.getInstanceId(),
							transactionSnapshot.getInterfaceServiceId(), transactionSnapshot.getInterfaceServiceName() });
		}
	}
}
