/*
 * Starts two cluster channels in one JVM, each as a different member of the same two-instance
 * list, and checks that an entry put into a clustered map over one channel can be read over the
 * other, even after the reader drops its local copy. The repository query is stubbed to return
 * both instances, property lookups fall back to defaults, and the licence state is set by
 * reflection, so no database is needed.
 */
package com.quaredex.igate.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.PropertyContext;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.InstanceProperty;
import com.quaredex.igate.repository.meta.InstancePropertyPK;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.criterion.DetachedCriteria;
import org.junit.jupiter.api.Test;
import org.springframework.orm.hibernate5.HibernateTemplate;

/**
 * Two runtime instances of one cluster group on loopback share the entries of a clustered map.
 */
class ClusterChannelTest {

	@Test
	void twoChannelsShareAClusteredMapEntry() throws Exception {
		// Replaces the JVM-wide property context so every typed lookup returns the caller's
		// default; it is set before any channel is built and is not restored afterwards.
		PropertyContext.SINGLETON = new PropertyContext() {
			protected String getProperty(String id, String key, String defaultValue) { return defaultValue; }
			protected boolean getProperty(String id, String key, boolean defaultValue) { return defaultValue; }
			protected int getProperty(String id, String key, int defaultValue) { return defaultValue; }
			protected long getProperty(String id, String key, long defaultValue) { return defaultValue; }
		};
		List<Instance> instances = List.of(instance("iGateA"), instance("iGateB"));
		ClusterChannel a = channel(instances.get(0), instances), b = channel(instances.get(1), instances);
		try {
			// Polls b's view up to 200 times at 100 ms, about 20 s, until it holds both members;
			// on timeout the loop just ends and the assertions below fail instead.
			for (int i = 0; 200 > i && 2 > b.getClusterView().size(); i++)
				Thread.sleep(100L);
			ClusteredMapBean<String, String> mapA = map(a), mapB = map(b);
			mapA.put("HTTP->%#$&<-T9", "request context");
			assertEquals("request context", mapB.get("HTTP->%#$&<-T9"));
			// Drops only B's own copy, so the next assertion holds only if B's get can still reach
			// the entry through the cluster.
			mapB.removeLocal("HTTP->%#$&<-T9");
			assertEquals("request context", mapB.get("HTTP->%#$&<-T9"));
		} finally {
			a.shutdown();
			b.shutdown();
		}
	}

	static ClusteredMapBean<String, String> map(ClusterChannel channel) {
		ClusteredMapBean<String, String> map = new ClusteredMapBean<>();
		// The channel goes straight into the field before initialize; both maps use the same bean
		// name on their channels.
		map.clusterChannel = channel;
		map.setBeanName("requestMap");
		map.initialize();
		return map;
	}

	static ClusterChannel channel(Instance instance, List<Instance> instances) throws Exception {
		ClusterChannel channel = new ClusterChannel();
		channel.iGateInstance = licensed(instance);
		// Every criteria query answers with the full instance list, so each channel finds both
		// members whatever it asks.
		channel.hibernateTemplate = new HibernateTemplate() {
			@Override
			public List<?> findByCriteria(DetachedCriteria criteria) {
				return instances;
			}
		};
		channel.initialize();
		return channel;
	}

	static Instance instance(String id) throws Exception {
		Instance instance = new Instance();
		instance.setInstanceId(id);
		instance.setInstanceType('T');
		instance.setInstanceAddress("127.0.0.1");
		InstanceProperty port = new InstanceProperty();
		// Port 0 lets the OS pick a free port, but the socket is closed before the channel binds
		// it, so the number is only probably still free.
		try (ServerSocket socket = new ServerSocket(0)) {
			port.setPropertyValue(Integer.toString(socket.getLocalPort()));
		}
		Map<InstancePropertyPK, InstanceProperty> properties = new HashMap<>();
		properties.put(new InstancePropertyPK(id, "cluster.port"), port);
		instance.setInstanceProperty(properties);
		return instance;
	}

	/**
	 * Puts an IGateInstance into the state a licence with the Cluster module gives (DESIGN.md).
	 */
	@SuppressWarnings("unchecked")
	static IGateInstance licensed(Instance instance) throws Exception {
		IGateInstance iGateInstance = new IGateInstance();
		// Private fields are set by name through field(); the modules cast assumes the constructor
		// already holds a mutable Set there.
		field("instance").set(iGateInstance, instance);
		field("expiration").set(iGateInstance, Long.MAX_VALUE);
		((Set<String>) field("modules").get(iGateInstance)).add("com.quaredex.igate.Cluster");
		return iGateInstance;
	}

	static Field field(String name) throws Exception {
		Field field = IGateInstance.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
