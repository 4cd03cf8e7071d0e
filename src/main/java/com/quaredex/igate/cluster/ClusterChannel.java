/*
 * Joins this instance to a JGroups cluster and carries cluster-wide map, notice, broadcast, queue
 * and cloud-license commands between members as ClusterMessage payloads. initialize builds the TCP
 * or UDP transport settings from options and instance metadata, then connects a channel that
 * delivers every incoming message and view change back to this object. Request-style senders
 * register a ResponseCollector under its request id in the shared requests map, send, and then
 * wait. The remote side handles the command in receive and answers through sendResponse with a
 * type 5 message, which receive on the origin routes back to the waiting collector by that id.
 * Maps must be registered with addClusterMap, and the notice handler with setClusterNotice, before
 * remote commands for them can be served.
 */
package com.quaredex.igate.cluster;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.cluster.connector.BroadcastConnector;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.context.ConnectorManagerBean;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.PropertyContext;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.queue.AbstractQueue;
import com.quaredex.igate.queue.ClusteredQueue;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.imanager.message.MessageLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.util.ClassUtils;

/**
 * Acts as the channel's Receiver, so JGroups calls receive and viewAccepted on its own threads
 * while callers use the send methods on theirs.
 */
public class ClusterChannel implements Receiver {

	/**
	 * Spring's short-name-as-property form of the class name, used as the bean name.
	 */
	public final static String BEAN = ClassUtils.getShortNameAsProperty(ClusterChannel.class);

	protected final Log logger = LogFactory.getLog(getClass());

	@Autowired
	@Qualifier("metaTemplate")
	protected HibernateTemplate hibernateTemplate;

	@Autowired
	protected IGateInstance iGateInstance;

	@Autowired
	protected AdapterManagerBean adapterManagerBean;

	@Autowired
	protected ConnectorManagerBean connectorManagerBean;

	/**
	 * Stays null until initialize connects successfully, and stays null for good when the cluster
	 * option is not activated; most send methods treat null as a no-op.
	 */
	private JChannel jchannel;
	/**
	 * Pending requests keyed by ResponseCollector.requestId; each sender adds its entry before
	 * sending and removes it in finally, so late replies find nothing and are dropped.
	 */
	private Map<String, ResponseCollector<?>> requests = new ConcurrentHashMap<>();
	/**
	 * Clustered maps by name; type 1 commands for a name not registered here are ignored without a
	 * reply.
	 */
	private Map<String, ClusteredMapBean<?, ?>> maps = new ConcurrentHashMap<>();
	/**
	 * Local handler for type 2 notice commands, installed through setClusterNotice.
	 */
	private ClusterNotice<?> clusterNotice;

	public String getClusterName() {
		return this.jchannel.getClusterName();
	}

	public View getClusterView() {
		return this.jchannel.getView();
	}

	/**
	 * True when this member's address equals the view creator, the member the license and key
	 * requests are sent to.
	 */
	public boolean isCreator() {
		return 0 == this.jchannel.getView().getCreator().compareTo(this.jchannel.getAddress());
	}

	public void addClusterMap(String name, ClusteredMapBean<?, ?> clusterMap) {
		this.maps.put(name, clusterMap);
	}

	public void setClusterNotice(ClusterNotice<?> clusterNotice) {
		this.clusterNotice = clusterNotice;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void receive(final Message msg) {
		// Every sender in this class wraps a ClusterMessage, so the cast assumes all traffic on
		// this channel comes from this class.
		ClusterMessage cmd = (ClusterMessage) msg.getObject();
		// The type selects the subsystem: 1 map, 2 notice, 3 broadcast, 4 queue, 5 response, 6
		// cloud license.
		switch (cmd.type) {
		case 1: {
			// Check myself
			if (0 == msg.getSrc().compareTo(this.jchannel.getAddress()))
				break;
			// Looked up only after the self check, because a multicast put or remove is also
			// delivered back to its sender and must not be applied twice.
			ClusteredMapBean<?, ?> clusterMap = this.maps.get(cmd.name);
			if (null == clusterMap) {
				break;
			}

			// Command codes mirror the senders: 1 from getMapKeys, 2 from getMapValue, 3 from
			// putMapValue, 4 from removeMapValue.
			switch (cmd.command) {
			case 1: {
				if (this.logger.isDebugEnabled()) {
					MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", msg.getSrc(), "receive", "map:" + cmd.name, "keys", ""); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
				}
				// keys
				ArrayList<?> keys = new ArrayList<>(clusterMap.keys());
				// The keys are copied into a standalone ArrayList so the reply carries its own
				// list rather than the map's key collection.
				this.sendResponse(msg, cmd.request, keys);
				break;
			}
			case 2: {
				if (this.logger.isDebugEnabled()) {
					MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", msg.getSrc(), "receive", "map:" + cmd.name, "get", cmd.key); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
				}
				// get
				Object value = clusterMap.getLocal(cmd.key);
				// A member that lacks the key sends nothing, so getMapValue returns the first
				// member that holds it, or null after its timeout if none do.
				if (null != value) {
					this.sendResponse(msg, cmd.request, value);
				}
				break;
			}
			case 3: {
				if (this.logger.isDebugEnabled()) {
					MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", msg.getSrc(), "receive", "map:" + cmd.name, "put", cmd.key); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
				}
				// put
				clusterMap.putLocal(cmd.key, cmd.value);
				// response for ensure put
				this.sendResponse(msg, cmd.request, true);
				// The acknowledgement lets putMapValue's waitForAllResponses count this member.
				break;
			}
			case 4: {
				if (this.logger.isDebugEnabled()) {
					MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", msg.getSrc(), "receive", "map:" + cmd.name, "remove", cmd.key); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
				}
				// remove
				clusterMap.removeLocal(cmd.key);
				// Remove is fire-and-forget: removeMapValue sends an empty request id and does not
				// wait.
				break;
			}
			default: {
				if (this.logger.isWarnEnabled()) {
					this.logger.warn("Invalied Command : " + cmd.command); //$NON-NLS-1$
				}
			}
			}
			break;
		}
		// Notice requests always get a reply, false for an unknown command, so noticeResponse's
		// waitForAllResponses can finish without waiting out its timeout.
		case 2: {
			// Check myself
			if (0 == msg.getSrc().compareTo(this.jchannel.getAddress()))
				break;

			boolean success = false;

			switch (cmd.command) {
			case 3: {
				if (this.logger.isDebugEnabled()) {
					MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", msg.getSrc(), "receive", "notice", "put", cmd.key); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
				}
				// put
				success = this.clusterNotice.noticeLocal(cmd.key, cmd.value);
				break;
			}
			default: {
				if (this.logger.isWarnEnabled()) {
					this.logger.warn("Invalied Command : " + cmd.command); //$NON-NLS-1$
				}
				break;
			}
			}

			// Sent even when success is false, so the sender can tell a refusal from silence.
			this.sendResponse(msg, cmd.request, success);
			break;
		}
		// There is no self check here, unlike types 1 and 2, so a broadcast delivered back to its
		// sender is pushed into the local connector too.
		case 3: {
			if (this.logger.isDebugEnabled()) {
				MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", msg.getSrc(), "receive", "broadcast", cmd.name, cmd.key); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
			}
			try {
				BroadcastConnector connector = (BroadcastConnector) this.connectorManagerBean.getConnector(cmd.name, false);
				// A connector that is missing or Down drops the broadcast quietly.
				if (null == connector || Connector.Status.Down == connector.getStatus())
					break;
				AdapterParameter param = new AdapterParameter();
				// The key carries the remote address string and the value the request payload set
				// by broadcastRequest.
				param.setRemoteAddr((String) cmd.key);
				param.setRequestData(cmd.value);
				param.setRequestEndTimestamp(new Date());
				connector.pushAdapterParameter(param);
			} catch (Throwable t) {
				// Errors are logged under the connector's own logger name when a name is present,
				// so they appear with that connector's log output.
				Log log = null == cmd.name ? this.logger : LogFactory.getLog("com.quaredex.igate.connector." + cmd.name); //$NON-NLS-1$
				if (log.isErrorEnabled()) {
					log.error(t.getMessage(), t);
				}
				ExceptionManager.handleException(t);
			}
			break;
		}
		// Queue notification: only wakes an active local queue of the same id; the cast assumes
		// the queue is a ClusteredQueue.
		case 4: {
			if (this.logger.isDebugEnabled()) {
				MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", msg.getSrc(), "receive", "queue", cmd.name, ""); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
			}
			try {
				AbstractQueue queue = this.adapterManagerBean.getQueue(cmd.name);
				if (null != queue && queue.isActive()) {
					((ClusteredQueue) queue).notifyQueued();
				}
			} catch (Throwable t) {
				if (this.logger.isErrorEnabled()) {
					this.logger.error(t.getMessage(), t);
				}
				ExceptionManager.handleException(t);
			}
			break;
		}
		// Routes a reply to the collector waiting under its request id; replies arriving after the
		// sender's finally has removed it are discarded.
		case 5: {
			if (this.logger.isDebugEnabled()) {
				MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", msg.getSrc(), "receive", "response", "", cmd.request); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
			}

			// Add response to request collector
			ResponseCollector<?> responseCollector = this.requests.get(cmd.request);
			if (null != responseCollector) {
				responseCollector.add(msg.getSrc(), cmd.value);
			}
			break;
		}
		// License requests go to the view creator, which grants cores while its running total is
		// below the licensed count. Example: licensed 8, active 6, request 4: 6 < 8, so the
		// request is granted and the total becomes 10; a later request then sees 10 >= 8 and gets
		// false.
		case 6: {
			if (this.logger.isDebugEnabled()) {
				MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", msg.getSrc(), "receive", "cloudLicense", "", ""); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
			}
			switch (cmd.command) {
			case 3: {
				boolean response = false;
				if (this.iGateInstance.getCloudActiveSum() < this.iGateInstance.getCloudLicensedCore()) {
					this.iGateInstance.appendCloudActiveSum(((Number) cmd.key).intValue());
					response = true;
				}
				this.sendResponse(msg, cmd.request, response);
				break;
			}
			default: {
				if (this.logger.isWarnEnabled()) {
					this.logger.warn("Invalied Command : " + cmd.command); //$NON-NLS-1$
				}
				break;
			}
			}
			break;
		}
		// Unknown types are only logged; no reply is sent, so a waiting requester runs to its
		// timeout.
		default: {
			if (this.logger.isWarnEnabled()) {
				this.logger.warn("Invalied Type : " + cmd.type); //$NON-NLS-1$
			}
		}
		}
	}

	/**
	 * Called by JGroups on every membership change, including the first view after connect.
	 */
	public void viewAccepted(View new_view) {
		// Initialize cloud parts on master
		if (0 == new_view.getCreator().compareTo(this.jchannel.getAddress())) {
			// The creator resets the license total so the grants are rebuilt from the requests
			// that follow this view.
			this.iGateInstance.clearCloudActiveSum();
		}

		if (this.iGateInstance.isCloudHost()) {
			// Runs on the thread pool because activeCloudLicense blocks for up to 60 seconds
			// waiting for the creator's reply.
			ThreadPoolManager.executorService.execute(() -> ClusterChannel.this.activeCloudLicense());
		}
		if (this.logger.isInfoEnabled()) {
			MessageLog.info(this.logger, "IGRT0143", "[IGRT0143] Master={0}, Members={1}", new_view.getCreator(), new_view.getMembers()); //$NON-NLS-1$ $NON-NLS-2$
		}
	}

	/**
	 * With no instance it returns this node's own address, or "localhost" in local debug;
	 * otherwise the instance's externalAddress property, falling back to its instance address.
	 */
	protected String getClusterAddress(Instance instance) {
		if (null == instance) {
			return IGateInstance.isLocalDebug() ? "localhost" : this.iGateInstance.getInstanceAddress(); //$NON-NLS-1$
		}

		return instance.getProperty("externalAddress", instance.getInstanceAddress()); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	@PostConstruct
	public void initialize() throws IGateException {
		// Returning here leaves jchannel null, so the send methods that check for null do nothing
		// on this instance.
		if (!this.iGateInstance.isActivated("com.quaredex.igate.Cluster")) { //$NON-NLS-1$
			if (this.logger.isWarnEnabled()) {
				MessageLog.warn(this.logger, "WGRT0141", "[WGRT0141] Disabled a cluster on the {0}", this.iGateInstance.getInstanceId()); //$NON-NLS-1$ $NON-NLS-2$
			}
			return;
		}

		// Cloud hosts always join the group "Cluster"; other instances read cluster.group,
		// defaulting to the same name.
		String group = this.iGateInstance.isCloudHost() ? "Cluster" : this.iGateInstance.getProperty("cluster.group", "Cluster"); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		// Options are read under keys prefixed by the group name, for example "Cluster.Type",
		// defaulting to tcp.
		String type = PropertyContext.getValue("IgtOption.Cluster", group + ".Type", "tcp"); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		String config = type;
		// These system properties are set before new JChannel below, so they are in place when the
		// configuration is loaded.
		if ("tcp".equalsIgnoreCase(type)) { //$NON-NLS-1$
			System.setProperty("jgroups.bind_addr", this.getClusterAddress(null)); //$NON-NLS-1$
			System.setProperty("jgroups.bind_port", this.iGateInstance.getProperty("cluster.port", "7800")); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
			System.setProperty("jgroups.tcp.client_bind_addr", this.getClusterAddress(null)); //$NON-NLS-1$

			String externalAddress = this.iGateInstance.getProperty("externalAddress", (String) null); //$NON-NLS-1$
			if (null != externalAddress) {
				System.setProperty("jgroups.external_addr", externalAddress); //$NON-NLS-1$
			}

			StringBuffer initialHost = new StringBuffer();
			DetachedCriteria detachedCriteria = DetachedCriteria.forClass(Instance.class);
			detachedCriteria.add(Restrictions.eq("instanceType", 'T')); //$NON-NLS-1$
			List<Instance> instances = (List<Instance>) this.hibernateTemplate.findByCriteria(detachedCriteria);
			for (Instance instance : instances) {
				// Only type 'T' instances in the same group count, and any of them can opt out by
				// setting cluster.initialHost to false.
				if (group.equals(instance.getProperty("cluster.group", "Cluster")) && instance.getProperty("cluster.initialHost", true)) { //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$  $NON-NLS-4$ $NON-NLS-5$
					initialHost.append(',').append(this.getClusterAddress(instance)).append('[') //
							.append(instance.getProperty("cluster.port", "7800")) //$NON-NLS-1$ $NON-NLS-2$
							.append(']');
				}
			}
			// In local debug the node lists only its own bind address, so it never tries to reach
			// the stored instances.
			System.setProperty("jgroups.tcpping.initial_hosts", IGateInstance.isLocalDebug() ? System.getProperty("jgroups.bind_addr") + '[' + System.getProperty("jgroups.bind_port") + ']' : initialHost.substring(1)); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
			// This built-in file is only the default; the group's Config option below can replace
			// it.
			config = "com/quaredex/igate/cluster/tcp.xml"; //$NON-NLS-1$
		} else if ("udp".equalsIgnoreCase(type)) { //$NON-NLS-1$
			// Multicast address and port come from the group options, with fixed defaults.
			System.setProperty("jgroups.udp.mcast_addr", PropertyContext.getValue("IgtOption.Cluster", group + ".Address", "228.8.8.8")); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
			System.setProperty("jgroups.udp.mcast_port", PropertyContext.getValue("IgtOption.Cluster", group + ".Port", "7600")); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
			config = "com/quaredex/igate/cluster/udp.xml"; //$NON-NLS-1$
		} else {
			// Any transport other than tcp or udp stops initialization.
			throw new IllegalArgumentException(type);
		}
		String clusterName = PropertyContext.getValue("IgtOption.Cluster", group + ".Name", "iGate"); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		if (IGateInstance.isLocalDebug()) {
			// A random suffix gives each local debug run a cluster name of its own, so separate
			// runs never join each other.
			clusterName = clusterName + '<' + UUID.randomUUID().toString() + '>';
		}

		try {
			this.jchannel = new JChannel(PropertyContext.getValue("IgtOption.Cluster", group + ".Config", config)); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
			// The instance id becomes this member's logical name in views and in the debug logs.
			this.jchannel.setName(this.iGateInstance.getInstanceId());
			// The receiver is set before connect so the first view and any early messages already
			// reach this object.
			this.jchannel.setReceiver(this);
			this.jchannel.connect(clusterName);
			if (this.logger.isInfoEnabled()) {
				MessageLog.info(this.logger, "IGRT0140", "[IGRT0140] Initialize the cluster {0} on the {1}", clusterName, this.iGateInstance.getInstanceId()); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
			}
		} catch (Throwable t) {
			// Any failure, including bad configuration or a failed connect, is wrapped, so startup
			// fails with the cluster name and instance id.
			throw new IGateException(t, "EGRT0142", "[EGRT0142] Fail to initialize the cluster {0} on the {1}", clusterName, this.iGateInstance.getInstanceId()); //$NON-NLS-1$ $NON-NLS-2$
		}
	}

	/**
	 * Asks the view creator to grant this node's active cores, expecting one reply, and passes
	 * each reply's result to updateCloudExpiration; with no reply within 60 seconds nothing is
	 * updated. Errors are only logged.
	 */
	private void activeCloudLicense() {
		ResponseCollector<Boolean> responseCollector = new ResponseCollector<>(1);
		// The collector is registered before sending so a fast reply handled in receive can
		// already find it.
		this.requests.put(responseCollector.requestId, responseCollector);
		try {
			// cmd
			ClusterMessage cmd = new ClusterMessage((byte) 6, (byte) 3, "", responseCollector.requestId); //$NON-NLS-1$
			cmd.key = this.iGateInstance.getCloudActiveCore();

			// request
			Message message = new Message(this.jchannel.getView().getCreator(), cmd);
			if (this.logger.isDebugEnabled()) {
				MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", message.getDest(), "send", "cloudLicense", "", ""); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
			}

			// OOB lets JGroups deliver the request outside this sender's ordered stream, and
			// DONT_BUNDLE sends it at once instead of batching it.
			message.setFlag(Message.Flag.OOB, Message.Flag.DONT_BUNDLE);
			this.jchannel.send(message);

			// Wait response
			responseCollector.waitForFirstResponses(60000L);
			for (Address source : responseCollector.getResponseAddresses()) {
				boolean result = responseCollector.getResponse(source);
				this.iGateInstance.updateCloudExpiration(result);
			}
		} catch (Throwable t) {
			if (this.logger.isWarnEnabled()) {
				this.logger.warn(t.getMessage(), t);
			}
		} finally {
			this.requests.remove(responseCollector.requestId);
		}
	}

	/**
	 * Asks only the view creator for the map's keys and returns its first reply, or null on
	 * timeout or error.
	 */
	public Collection<?> getMapKeys(String mapName, long timeout) {
		ResponseCollector<Collection<?>> responseCollector = new ResponseCollector<>(1);
		this.requests.put(responseCollector.requestId, responseCollector);
		try {
			// cmd
			ClusterMessage cmd = new ClusterMessage((byte) 1, (byte) 1, mapName, responseCollector.requestId);

			// request
			Message message = new Message(this.jchannel.getView().getCreator(), cmd);
			if (this.logger.isDebugEnabled()) {
				MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", message.getDest(), "send", "map:" + cmd.name, "keys", ""); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
			}

			message.setFlag(Message.Flag.OOB, Message.Flag.DONT_BUNDLE);
			this.jchannel.send(message);

			// Wait response
			responseCollector.waitForFirstResponses(timeout);
			// Returns from inside the loop, so only the first responder's value is used.
			for (Address source : responseCollector.getResponseAddresses()) {
				return responseCollector.getResponse(source);
			}
		} catch (Throwable t) {
			if (this.logger.isWarnEnabled()) {
				this.logger.warn(t.getMessage(), t);
			}
		} finally {
			this.requests.remove(responseCollector.requestId);
		}
		return null;
	}

	/**
	 * Asks each other member in turn for the key, expecting at most members minus one replies.
	 * After each send it checks for a reply already in, so it can return before later members are
	 * asked. Example: with 4 members it expects 3; if the second answers before the third is sent
	 * to, the third is never asked.
	 */
	public Object getMapValue(String mapName, Object key, long timeout) {
		if (null == this.jchannel) {
			return null;
		}

		View clusterView = this.jchannel.getView();
		int clusterMembers = clusterView.getMembers().size();
		// A single-member view has no remote copy to ask, so it returns null at once.
		if (1 >= clusterMembers) {
			return null;
		}

		ResponseCollector<Object> responseCollector = new ResponseCollector<>(clusterMembers - 1);
		this.requests.put(responseCollector.requestId, responseCollector);
		try {
			// cmd
			ClusterMessage cmd = new ClusterMessage((byte) 1, (byte) 2, mapName, responseCollector.requestId);
			cmd.key = key;

			// request
			for (Address address : clusterView.getMembers()) {
				Message message = new Message(address, cmd);
				// The local member is skipped because the caller already has the local map.
				if (0 == message.getDest().compareTo(this.jchannel.getAddress())) {
					continue;
				}

				if (this.logger.isDebugEnabled()) {
					MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", message.getDest(), "send", "map:" + cmd.name, "get", cmd.key); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
				}

				message.setFlag(Message.Flag.OOB, Message.Flag.DONT_BUNDLE);
				// A failed send to one member is logged and the loop moves on to the next.
				try {
					this.jchannel.send(message);
				} catch (Throwable t) {
					if (this.logger.isWarnEnabled()) {
						this.logger.warn(t.getMessage(), t);
					}
				}

				// Check response
				for (Address source : responseCollector.getResponseAddresses()) {
					return responseCollector.getResponse(source);
				}
			}

			// Wait response
			responseCollector.waitForFirstResponses(timeout);
			for (Address source : responseCollector.getResponseAddresses()) {
				return responseCollector.getResponse(source);
			}
		} finally {
			this.requests.remove(responseCollector.requestId);
		}
		return null;
	}

	/**
	 * Multicasts the put to the whole view and waits for an acknowledgement from every other
	 * member, for example 2 with 3 members. Any failure is raised as an IGateException.
	 */
	public void putMapValue(String mapName, Object key, Object value, long timeout) throws IGateException {
		if (null == this.jchannel) {
			return;
		}
		ResponseCollector<Boolean> responseCollector = new ResponseCollector<>(this.jchannel.getView().getMembers().size() - 1);
		this.requests.put(responseCollector.requestId, responseCollector);
		try {
			// cmd
			ClusterMessage cmd = new ClusterMessage((byte) 1, (byte) 3, mapName, responseCollector.requestId);
			cmd.key = key;
			cmd.value = value;

			// request
			if (this.logger.isDebugEnabled()) {
				MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", "", "send", "map:" + cmd.name, "put", cmd.key); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
			}

			Message message = new Message(null, cmd);
			// Without OOB the put keeps its place in this sender's ordered stream relative to
			// other regular messages, such as a later remove.
			message.setFlag(Message.Flag.DONT_BUNDLE);
			this.jchannel.send(message);

			// Wait response
			responseCollector.waitForAllResponses(timeout);
		} catch (Throwable t) {
			throw new IGateException(t, "EGRT0145", "[EGRT0145] Error on cluster {0} : {1}", this.jchannel.getClusterName(), t.toString()); //$NON-NLS-1$ $NON-NLS-2$
		} finally {
			this.requests.remove(responseCollector.requestId);
		}
	}

	public void removeMapValue(String mapName, Object key, long timeout) throws IGateException {
		if (null == this.jchannel) {
			return;
		}

		// cmd
		ClusterMessage cmd = new ClusterMessage((byte) 1, (byte) 4, mapName, ""); //$NON-NLS-1$
		cmd.key = key;

		// request
		if (this.logger.isDebugEnabled()) {
			MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", "", "send", "map:" + cmd.name, "remove", cmd.key); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
		}

		try {
			Message message = new Message(null, cmd);
			message.setFlag(Message.Flag.DONT_BUNDLE);
			this.jchannel.send(message);
		} catch (Throwable t) {
			throw new IGateException(t, "EGRT0145", "[EGRT0145] Error on cluster {0} : {1}", this.jchannel.getClusterName(), t.toString()); //$NON-NLS-1$ $NON-NLS-2$
		}
	}

	/**
	 * Multicasts a notice and waits for every other member, then returns true if any replied true.
	 * Example: replies false, true, false give true; no replies give false.
	 */
	public boolean noticeResponse(Object key, Object value, long timeout) throws IGateException {
		if (null == this.jchannel) {
			return false;
		}
		ResponseCollector<Boolean> responseCollector = new ResponseCollector<>(this.jchannel.getView().getMembers().size() - 1);
		this.requests.put(responseCollector.requestId, responseCollector);
		try {
			// cmd
			ClusterMessage cmd = new ClusterMessage((byte) 2, (byte) 3, "", responseCollector.requestId); //$NON-NLS-1$
			cmd.key = key;
			cmd.value = value;

			// request
			if (this.logger.isDebugEnabled()) {
				MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", "", "send", "notice", "put", cmd.key); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
			}

			Message message = new Message(null, cmd);
			message.setFlag(Message.Flag.OOB, Message.Flag.DONT_BUNDLE);
			this.jchannel.send(message);

			// Wait response
			responseCollector.waitForAllResponses(timeout);

			boolean success = false;
			for (Address address : responseCollector.getResponseAddresses()) {
				success = responseCollector.getResponse(address);
				if (success) {
					// The first true reply settles the result.
					break;
				}
			}
			return success;
		} catch (Throwable t) {
			throw new IGateException(t, "EGRT0145", "[EGRT0145] Error on cluster {0} : {1}", this.jchannel.getClusterName(), t.toString()); //$NON-NLS-1$ $NON-NLS-2$
		} finally {
			this.requests.remove(responseCollector.requestId);
		}
	}

	/**
	 * Fire-and-forget: the connector id and remote address travel as the name and key, and no
	 * reply is awaited.
	 */
	public void broadcastRequest(String connectorId, String remoteAddr, Object object) throws IGateException {
		if (null == this.jchannel) {
			return;
		}

		// cmd
		ClusterMessage cmd = new ClusterMessage((byte) 3, (byte) 3, connectorId, ""); //$NON-NLS-1$
		cmd.key = remoteAddr;
		cmd.value = object;

		// request
		if (this.logger.isDebugEnabled()) {
			MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", "", "send", "broadcast", cmd.name, cmd.key); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
		}

		try {
			Message message = new Message(null, cmd);
			message.setFlag(Message.Flag.OOB, Message.Flag.DONT_BUNDLE);
			this.jchannel.send(message);
		} catch (Throwable t) {
			throw new IGateException(t, "EGRT0145", "[EGRT0145] Error on cluster {0} : {1}", this.jchannel.getClusterName(), t.toString()); //$NON-NLS-1$ $NON-NLS-2$
		}
	}

	/**
	 * Fire-and-forget wake-up for the same queue id on the other members.
	 */
	public void notifyQueue(String queueId) throws IGateException {
		if (null == this.jchannel) {
			return;
		}

		// cmd
		ClusterMessage cmd = new ClusterMessage((byte) 4, (byte) 3, queueId, ""); //$NON-NLS-1$

		// request
		if (this.logger.isDebugEnabled()) {
			MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", "", "send", "queue", cmd.name, ""); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
		}

		try {
			Message message = new Message(null, cmd);
			message.setFlag(Message.Flag.OOB, Message.Flag.DONT_BUNDLE);
			this.jchannel.send(message);
		} catch (Throwable t) {
			throw new IGateException(t, "EGRT0145", "[EGRT0145] Error on cluster {0} : {1}", this.jchannel.getClusterName(), t.toString()); //$NON-NLS-1$ $NON-NLS-2$
		}
	}

	/**
	 * Unicasts the answer back to the request's source as type 5 with the original request id;
	 * send failures are only logged, so receive never throws from here.
	 */
	protected void sendResponse(Message source, String request, Object response) {
		// cmd
		ClusterMessage cmd = new ClusterMessage((byte) 5, (byte) 0, "", request); //$NON-NLS-1$
		cmd.value = response;

		// request
		Message message = new Message(source.getSrc(), cmd);
		if (this.logger.isDebugEnabled()) {
			MessageLog.debug(this.logger, "DGRT0144", "[DGRT0144] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}", message.getDest(), "send", "response", "", request); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
		}

		message.setFlag(Message.Flag.DONT_BUNDLE);

		try {
			this.jchannel.send(message);
		} catch (Throwable t) {
			if (this.logger.isErrorEnabled()) {
				MessageLog.error(this.logger, t, "EGRT0145", "[EGRT0145] Error on cluster {0} : {1}", this.jchannel.getClusterName(), t.toString()); //$NON-NLS-1$ $NON-NLS-2$
			}
		}
	}

	/**
	 * Disconnects before closing the channel; errors are logged so shutdown continues.
	 */
	@PreDestroy
	public void shutdown() {
		if (null != this.jchannel) {
			try {
				this.jchannel.disconnect();
				this.jchannel.close();
			} catch (Throwable t) {
				if (this.logger.isWarnEnabled()) {
					this.logger.warn(t.getMessage(), t);
				}
			}
		}
	}
}
