/*
 * Opens, checks and caches JMX connections to server instances, and runs MBean calls on many
 * instances in parallel. getJMXConnector keeps one connector per instance id in connectorMap,
 * guarded by a per-instance lock object from monitorMap. Before a cached connector is reused,
 * checkJMXConnector makes sure the remote iGateInstance MBean reports the same id; if the check
 * fails, the connector is closed and replaced. connect picks a JEUS JNDI lookup, WebLogic T3 or
 * standard JMX by the prefix of jmx.service.url, and each path merges the jmx.env.* properties
 * into its environment. executeMBeans sends proxy calls to a thread pool, waits for all of them
 * and returns the results in input order.
 */
package com.quaredex.igate.imanager.jmx;

import com.quaredex.igate.context.IGateInstanceMBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.password.Password;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.view.JsonViewResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jmx.access.MBeanProxyFactoryBean;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.stereotype.Component;

@Component
public class JmxProxyFactory {
	/**
	 * The logger is named after the runtime class, so subclasses log under their own name.
	 */
	protected final Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Loads Instance entities by id and runs the named instance queries.
	 */
	@Autowired
	@Qualifier("metaTemplate")
	protected HibernateTemplate hibernateTemplate;

	/**
	 * One lock object per instance id, created on first use and never removed, so connects to
	 * different instances can run in parallel while work on one instance is serialized.
	 */
	private Map<String, Object> monitorMap = new HashMap<String, Object>();
	/**
	 * Cached connectors by instance id; entries are added and removed while holding that
	 * instance's monitor.
	 */
	private Map<String, JMXConnector> connectorMap = new HashMap<String, JMXConnector>();

	/**
	 * Returns a connector that has just passed the liveness check, reusing the cached one where
	 * possible; if a freshly opened connector fails the check, it throws WMGM0001.
	 */
	protected JMXConnector getJMXConnector(String instanceId) throws IGateException {
		Object monitor = null;
		// connectorMap is locked only long enough to find or create the monitor, which keeps the
		// slow connect below out of this shared lock.
		synchronized (this.connectorMap) {
			if ((null == (monitor = this.monitorMap.get(instanceId)))) {
				this.monitorMap.put(instanceId, monitor = new Object());
			}
		}
		JMXConnector connector = null;
		synchronized (monitor) {
			// A cached connector that fails the check is dropped, closed quietly and logged as a
			// warning, and the code then falls through to reconnect instead of failing.
			if (null != (connector = this.connectorMap.get(instanceId))) {
				try {
					this.checkJMXConnector(instanceId, connector);
				} catch (Throwable th) {
					connectorMap.remove(instanceId);
					try {
						connector.close();
					} catch (Throwable ex) {
						;
					}
					th = new IGateException(th, "WMGM0001", "[WMGM0001] Fail to check a JMX connect with {0}", new Object[] { instanceId });
					if(this.logger.isWarnEnabled()) this.logger.warn(th.getMessage(), th);
					connector = null;
				}
			}
			if (null == connector) {
				connector = this.connect(hibernateTemplate.load(Instance.class, instanceId));
				try {
					// A new connector is cached only after it passes the check; otherwise it is
					// closed and the error rethrown, so the map never holds an unchecked
					// connector.
					this.connectorMap.put(instanceId, this.checkJMXConnector(instanceId, connector));
				} catch (Throwable th) {
					try {
						connector.close();
					} catch (Throwable ex) {
						;
					}
					throw new IGateException(th, "WMGM0001", "[WMGM0001] Fail to check a JMX connect with {0}", new Object[] { instanceId });
				}
			}
		}
		return connector;
	}

	/**
	 * Calls alive() on igate:name=iGateInstance and compares the id it returns with the expected
	 * one. For example, expecting "A" but getting "B" throws JMException "A <> B", so a connection
	 * that reaches a different instance counts as failed.
	 */
	protected JMXConnector checkJMXConnector(String instanceId, JMXConnector connector) throws IOException, JMException {
		String remoteId = this.getMBeanProxy(connector.getMBeanServerConnection(), "igate:name=iGateInstance", IGateInstanceMBean.class).alive();
		if (Objects.equals(instanceId, remoteId)) return connector;
		throw new JMException(instanceId + " <> " + remoteId);
	}

	/**
	 * jmx.service.url defaults to an empty string here, so an instance without it falls through to
	 * connectToJava; any failure is wrapped as EMGM0000.
	 */
	protected JMXConnector connect(Instance instance) throws IGateException {
		String serviceURL = instance.getProperty("jmx.service.url", "");
		try {
			// 내부 변수
			JMXConnector connector = null;

			// E.g. "mgmt/rmbs/..." goes to JEUS, "service:jmx:t3:..." to WebLogic, and
			// "service:jmx:rmi:..." to plain JMX.
			if (serviceURL.startsWith("mgmt/rmbs/"))
				connector = this.connectToJeusByJndi(instance);

			else if (serviceURL.startsWith("service:jmx:t3:"))
				connector = this.connectToWebLogicByT3(instance);

			else
				connector = this.connectToJava(instance);

			return connector;

		} catch (Throwable th) {
			throw new IGateException(th, "EMGM0000", "[EMGM0000] Error on JMX connect with {0} : {1}", new Object[] { instance.getInstanceId(), th });
		}
	}

	/**
	 * Builds a JNDI environment for the JEUS context factory and looks up the connector under the
	 * name held in jmx.service.url.
	 */
	protected JMXConnector connectToJeusByJndi(Instance instance) throws IOException, NamingException {
		// 내부 변수
		Hashtable<String, Object> environment;

		environment = new Hashtable<String, Object>();

		// JNDI Connection
		environment.put(Context.PROVIDER_URL, instance.getProperty("externalAddress", instance.getInstanceAddress()) + ":" + instance.getProperty("jmx.service.port", ""));
		environment.put(InitialContext.INITIAL_CONTEXT_FACTORY, "jeus.jndi.JEUSContextFactory");
		// Credentials are added only when a password property exists; the user may still be null,
		// and the stored password is decrypted first.
		if (null != instance.getProperty("jmx.service.password", (String) null)) {
			environment.put(Context.SECURITY_PRINCIPAL, instance.getProperty("jmx.service.user", (String) null));
			environment.put(Context.SECURITY_CREDENTIALS, Password.decrypt(instance.getProperty("jmx.service.password", (String) null)));
		}

		if (logger.isDebugEnabled()) MessageLog.debug(logger, "DMGM0002", "[DMGM0002] connecting the server {0} with {1}", new Object[] { instance.getInstanceId(), environment.get(Context.PROVIDER_URL) });

		// Inital Context
		InitialContext initialCtx = new InitialContext(this.createEnvironment(environment, instance));

		// Connector를 JNDI에서 꺼냄
		return (JMXConnector) initialCtx.lookup(instance.getProperty("jmx.service.url", (String) null));
	}

	/**
	 * WebLogic T3 goes through the standard connector factory, with WebLogic's protocol provider
	 * package and the JNDI principal and credential keys.
	 */
	protected JMXConnector connectToWebLogicByT3(Instance instance) throws IOException {
		// 내부 변수
		Hashtable<String, Object> environment;

		environment = new Hashtable<String, Object>();

		// JNDI Connection
		environment.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
		if (null != instance.getProperty("jmx.service.password", (String) null)) {
			environment.put(Context.SECURITY_PRINCIPAL, instance.getProperty("jmx.service.user", (String) null));
			environment.put(Context.SECURITY_CREDENTIALS, Password.decrypt(instance.getProperty("jmx.service.password", (String) null)));
		}

		// 서버에 접속
		return this.connectToJmxService(this.createEnvironment(environment, instance), instance);
	}

	/**
	 * Plain JMX passes credentials as a {user, password} String array under
	 * JMXConnector.CREDENTIALS, again only when a password is set.
	 */
	protected JMXConnector connectToJava(Instance instance) throws IOException {
		// 내부 변수
		Hashtable<String, Object> environment;

		environment = new Hashtable<String, Object>();

		// JMX 인증 정보
		if (null != instance.getProperty("jmx.service.password", (String) null)) {
			environment.put(JMXConnector.CREDENTIALS, new String[] { instance.getProperty("jmx.service.user", (String) null), Password.decrypt(instance.getProperty("jmx.service.password", (String) null)) });
		}

		// 서버에 접속
		return this.connectToJmxService(this.createEnvironment(environment, instance), instance);
	}

	/**
	 * Copies each instance property whose key starts with jmx.env. into the given table with the
	 * prefix removed, e.g. "jmx.env.jmx.remote.x.request.waiting.timeout" becomes
	 * "jmx.remote.x.request.waiting.timeout". These entries are put last, so they override
	 * same-named keys set by the caller; the same table is mutated and returned.
	 */
	protected Hashtable<String, Object> createEnvironment(final Hashtable<String, Object> environment, Instance instance) {
		// 내부 변수
		int prefix = "jmx.env.".length();

		instance.getInstanceProperty().values().forEach(property -> {
			if (property.getPk().getPropertyKey().startsWith("jmx.env."))
				environment.put(property.getPk().getPropertyKey().substring(prefix), property.getPropertyValue());
		});

		return environment;
	}

	protected JMXConnector connectToJmxService(Map<String, ?> environment, Instance instance) throws IOException {
		String serviceURL = instance.getProperty("jmx.service.url", (String) null);
		serviceURL = serviceURL.replaceAll("\\{host\\}", instance.getProperty("externalAddress", instance.getInstanceAddress()));
		serviceURL = serviceURL.replaceAll("\\{port\\}", instance.getProperty("jmx.service.port", ""));

		if (this.logger.isDebugEnabled()) MessageLog.debug(logger, "DMGM0002", "[DMGM0002] connecting the server {0} with {1}", new Object[] { instance.getInstanceId(), serviceURL });

		return JMXConnectorFactory.connect(new JMXServiceURL(serviceURL), environment);
	}

	/**
	 * afterPropertiesSet must run before getObject; it builds a proxy implementing clazz whose
	 * calls go to the named MBean over this connection.
	 */
	protected <X> X getMBeanProxy(MBeanServerConnection serverConnection, String mbean, Class<X> clazz) throws JMException {
		// 내부 변수
		MBeanProxyFactoryBean mbeanProxyFactoryBean;

		// MBeanProxy를 얻음
		mbeanProxyFactoryBean = new MBeanProxyFactoryBean();
		mbeanProxyFactoryBean.setServer(serverConnection);
		mbeanProxyFactoryBean.setObjectName(mbean);
		mbeanProxyFactoryBean.setManagementInterface(clazz);
		mbeanProxyFactoryBean.afterPropertiesSet();

		// 대상을 반환
		return (X) mbeanProxyFactoryBean.getObject();
	}

	/**
	 * Runs named query instance.select.runtime with instanceType 'T'; getLogInstances runs the
	 * same query with 'L'.
	 */
	public List<String> getRuntimeInstances() {
		return (List<String>) this.hibernateTemplate.findByNamedQueryAndNamedParam("instance.select.runtime", "instanceType", Character.valueOf('T'));
	}

	public List<String> getLogInstances() {
		return (List<String>) this.hibernateTemplate.findByNamedQueryAndNamedParam("instance.select.runtime", "instanceType", Character.valueOf('L'));
	}

	public List<String> getRuntimeLogInstances() {
		return (List<String>) this.hibernateTemplate.findByNamedQuery("instance.select.runimeLog");
	}

	public List<String> getAllInstances() {
		return (List<String>) this.hibernateTemplate.findByNamedQuery("instance.select.all");
	}

	/**
	 * IGateException from connecting passes through unchanged; anything else, such as a bad object
	 * name, is wrapped as EMGM0000.
	 */
	public <X> X getMBeanProxy(String instanceId, String mbean, Class<X> clazz) throws IGateException {
		try {
			return this.getMBeanProxy(this.getJMXConnector(instanceId).getMBeanServerConnection(), mbean, clazz);
		} catch (Throwable th) {
			if(th instanceof IGateException) {
				throw (IGateException)th;
			}
			throw new IGateException(th, "EMGM0000", "[EMGM0000] Error on JMX connect with {0} : {1}", new Object[] { instanceId, th });
		}
	}

	/**
	 * Submits one pool task per id and counts the latch down once per id, whether the call
	 * succeeds, fails inside the task or cannot be submitted. An empty collection returns an empty
	 * list at once; with duplicate ids the map keeps one result per id, and the list repeats it.
	 */
	public List<InstanceResult> executeMBeans(Collection<String> instanceIds, String mbean, Class<?> clazz, JmxBatchExecute execute) {
		// 내부 변수
		CountDownLatch doneSignal = new CountDownLatch(instanceIds.size());
		// Pool threads write concurrently, hence the synchronized puts; reads happen only after
		// await.
		Map<String, InstanceResult> retMap = new HashMap<String, InstanceResult>();

		instanceIds.forEach(instanceId -> {
			try {
				// 쓰레드풀에서 JMX 호출을 수행한다.
				ThreadPoolManager.executorService.execute(() -> {
					InstanceResult instanceResult = new InstanceResult(instanceId);
					try {

						// 컨텍추 변경
						Thread.currentThread().setContextClassLoader(JmxBatchExecute.class.getClassLoader());

						// 실행
						instanceResult.setResponse(execute.execute(instanceId, this.getMBeanProxy(instanceId, mbean, clazz)));
						instanceResult.setSuccess(true);

					} catch (Throwable th) {
						// The response holds the full stack trace when
						// JsonViewResolver.showStackTrace is set, otherwise just th.toString().
						instanceResult.setResponse(JsonViewResolver.showStackTrace ? ExceptionUtils.getStackTrace(th) : th.toString());
						instanceResult.setSuccess(false);
						if (this.logger.isDebugEnabled()) this.logger.debug(th.getMessage(), th);
					}

					// 조회된 JVM별 결과를 맵의 값으로 설정한다.
					synchronized (retMap) {
						retMap.put(instanceId, instanceResult);
					}

					// 완료 시그널
					doneSignal.countDown();
				});

			} catch (Throwable th) {
				// Submission itself failed, so the failure is recorded on the caller's thread, and
				// the count-down keeps await from hanging.
				InstanceResult instanceResult = new InstanceResult(instanceId);
				instanceResult.setResponse(JsonViewResolver.showStackTrace ? ExceptionUtils.getStackTrace(th) : th.toString());
				instanceResult.setSuccess(false);
				// 조회된 JVM별 결과를 맵의 값으로 설정한다.
				synchronized (retMap) {
					retMap.put(instanceId, instanceResult);
				}

				// 완료 시그널
				doneSignal.countDown();

				if (this.logger.isDebugEnabled()) this.logger.debug(th.getMessage(), th);
			}
		});

		// 모든 작업이 완료될때까지 대기한다.
		try {
			// Blocks with no timeout until every id has counted down.
			doneSignal.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}

		// 리스트를 생성한다.
		List<InstanceResult> ret = new ArrayList<InstanceResult>(instanceIds.size());
		// The list follows the iteration order of instanceIds, not the order in which tasks
		// finished.
		instanceIds.forEach(instanceId -> {
			ret.add(retMap.get(instanceId));
		});

		return ret;
	}
}
