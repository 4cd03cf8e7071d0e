/*
 * Relays HTTP requests for a connector to whichever gateway instance can handle them. The servlet
 * first asks for a callback listener registered locally under the connector id; if there is none,
 * it buffers the request body and replays it to each instance the connector is deployed on, in
 * ring order, until one answers. The `X-iGate-Forwarded` header marks relayed requests so that a
 * receiving instance without a local listener answers 503 instead of relaying again. Connector and
 * instance metadata come from Hibernate, optionally through timestamped caches that `init` fills
 * and the lookup methods refresh.
 */
package com.quaredex.igate.session.http;

import com.quaredex.igate.connector.CallBackListenerManager;
import com.quaredex.igate.connector.ICallBackListener;
import com.quaredex.igate.connector.http.HttpServletCallBackListener;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.ConnectorDeployPK;
import com.quaredex.igate.repository.meta.Instance;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.naming.NameNotFoundException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;

import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.net.WWWFormCodec;
import org.apache.hc.core5.ssl.SSLContexts;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.orm.hibernate5.HibernateTemplate;

public class HttpServletForward extends HttpServlet {

	private static final long serialVersionUID = -7821018814554764518L;

	/**
	 * Header set on every relayed request and on the 503 reply to it, telling both sides that a
	 * hop has already happened.
	 */
	public static final String IGATE_FORWARDED = "X-iGate-Forwarded";

	/**
	 * Pairs a cached metadata object with the time in milliseconds it was loaded; an entry counts
	 * as stale once `lastTimestamp + refreshInterval` falls before the current time.
	 */
	private static class Cache<T> {

		public final long lastTimestamp;
		public final T object;

		public Cache(long lastTimestamp, T object) {
			this.lastTimestamp = lastTimestamp;
			this.object = object;
		}

	}

	protected HibernateTemplate hibernateTemplate;
	protected CloseableHttpClient httpClient;
	protected long refreshInterval;
	/**
	 * Created only when `refreshInterval` is positive, so these maps are null otherwise and must
	 * not be read in that mode.
	 */
	protected Map<String, Cache<Connector>> connectorMap;
	protected Map<String, Cache<Instance>> instanceMap;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		hibernateTemplate = (HibernateTemplate) Context.getApplicationContext().getBean("metaTemplate");

		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
			.register("http", PlainConnectionSocketFactory.getSocketFactory())
			.register("https", new SSLConnectionSocketFactory(SSLContexts.createDefault()))
			.build();
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		// -1 means no `MaxConnection` parameter was given, so the pool keeps its own per-route
		// default.
		int conn = -1;
		DetachedCriteria criteria = DetachedCriteria.forClass(Instance.class);
		criteria.add(Restrictions.eq("instanceType", 'T'));
		// Instances of type 'T' fix the pool size below and seed the instance cache.
		List<Instance> instances = (List<Instance>) hibernateTemplate.findByCriteria(criteria);
		String value = this.getInitParameter("MaxConnection");
		if (null != value) {
			conn = Integer.parseInt(value);
		}
		if (0 < conn) {
			connectionManager.setDefaultMaxPerRoute(conn);
		}
		// Sizes the pool so that every listed instance can use its full per-route share at once,
		// for example 20 per route times 3 instances gives 60.
		connectionManager.setMaxTotal(connectionManager.getDefaultMaxPerRoute() * instances.size());

		httpClient = HttpClientBuilder.create()
			.setConnectionManager(connectionManager)
			.build();

		// Milliseconds; a missing or non-positive value turns caching off and makes every lookup
		// go to the database.
		value = this.getInitParameter("RefreshInterval");
		if (null != value) {
			refreshInterval = Long.parseLong(value);
		} else {
			refreshInterval = -1L;
		}
		if (0L < refreshInterval) {
			long current = System.currentTimeMillis();

			connectorMap = new ConcurrentHashMap<String, Cache<Connector>>();
			// Preloads only connectors that have a `listener.callback` property.
			for (Connector connector : hibernateTemplate.executeWithNativeSession(new HibernateCallback<List<Connector>>() {
				@Override
				public List<Connector> doInHibernate(Session session) throws HibernateException {
					return session.createQuery("FROM Connector c WHERE EXISTS (FROM ConnectorProperty p WHERE p.pk.connectorId=c.connectorId AND p.pk.propertyKey='listener.callback')", Connector.class)
						.list();
				}
			})) {
				try {
					// Keeps a connector only when its callback class loads and is an
					// `HttpServletCallBackListener`; a missing property or an unloadable class
					// throws, and the catch below skips that connector.
					if (HttpServletCallBackListener.class.isAssignableFrom(Class.forName(connector.getProperty("listener.callback", (String) null)))) {
						connectorMap.put(connector.getConnectorId(), new Cache<Connector>(current, connector));
					}
				} catch (Exception e) {
					// ignore
				}
			}

			instanceMap = new ConcurrentHashMap<String, Cache<Instance>>();
			for (Instance instance : instances) {
				instanceMap.put(instance.getInstanceId(), new Cache<Instance>(current, instance));
			}
		}
	}

	/**
	 * Picks one of three paths: hand the request to a local listener, refuse an already relayed
	 * request, or relay it to other instances and fall back to the parent handling if none of them
	 * answers.
	 */
	@Override
	protected void executeService(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String connectorId = getConnectorId(req);
		ICallBackListener callBackListener;
		try {
			callBackListener = CallBackListenerManager.getListener(connectorId);
		} catch (NameNotFoundException e) {
			callBackListener = null;
		}
		if (null != callBackListener) {
			callBackListener.onCallBack(new Object[] {
				req, resp
			});
		} else if (Boolean.parseBoolean(req.getHeader(IGATE_FORWARDED))) {
			// Refusing here instead of relaying again stops a request from bouncing between
			// instances; the header lets the sender's `forward` tell this refusal from an ordinary
			// 503.
			resp.setHeader(IGATE_FORWARDED, "true");
			resp.sendError(503);
		} else {
			// The body is read into memory once because the servlet input stream cannot be
			// re-read, yet each candidate instance needs the whole body.
			byte[] reqBody = IOUtils.toByteArray(req.getInputStream());
			Connector connectorMeta = getConnectorMeta(connectorId);
			for (String instanceId : getDeploied(connectorMeta)) {
				if (forward(connectorMeta, getInstanceMeta(instanceId), reqBody, req, resp)) {
					return;
				}
			}
			// Reached when the connector is deployed nowhere else or every instance failed or
			// refused.
			super.executeService(req, resp);
		}
	}

	/**
	 * With caching on, a failed reload keeps serving the stale entry, and the exception propagates
	 * only when nothing was cached yet.
	 */
	protected Connector getConnectorMeta(String connectorId) {
		Connector connector;
		if (0L < refreshInterval) {
			long current = System.currentTimeMillis();

			Cache<Connector> cache = connectorMap.get(connectorId);

			if (null == cache || cache.lastTimestamp + refreshInterval < current) {
				try {
					cache = new Cache<Connector>(current, hibernateTemplate.load(Connector.class, connectorId));
					connectorMap.put(connectorId, cache);
				} catch (DataAccessException e) {
					if (null == cache) {
						throw e;
					}
				}
			}
			connector = cache.object;
		} else {
			connector = hibernateTemplate.load(Connector.class, connectorId);
		}
		return connector;
	}

	/**
	 * Orders deployment targets as a ring that starts just after this instance and leaves it out.
	 * With own id "B" and deployments on A, B, C and D, head is {C, D} and tail is {A}, giving [C,
	 * D, A]. Instances therefore spread their relays over different first targets instead of all
	 * hitting the lowest id.
	 */
	protected List<String> getDeploied(Connector connectorMeta) {
		Set<String> head = new TreeSet<String>();
		Set<String> tail = new TreeSet<String>();
		IGateInstance iGateInstance = IGateInstance.getInstance();
		for (ConnectorDeployPK key : connectorMeta.getConnectorDeploy().keySet()) {
			int ret = iGateInstance.getInstanceId().compareTo(key.getInstanceId());
			if (0 > ret) {
				head.add(key.getInstanceId());
			} else if (0 < ret) {
				tail.add(key.getInstanceId());
			}
		}
		List<String> total = new LinkedList<String>();
		total.addAll(head);
		total.addAll(tail);

		return total;
	}

	/**
	 * Unlike the connector lookup, this uses `get`, so an instance missing from the database
	 * yields null, and `forward` then skips it.
	 */
	protected Instance getInstanceMeta(String instanceId) {
		Instance instance;
		if (0L < refreshInterval) {
			long current = System.currentTimeMillis();

			Cache<Instance> cache = instanceMap.get(instanceId);

			if (null == cache || cache.lastTimestamp + refreshInterval < current) {
				try {
					cache = new Cache<Instance>(current, hibernateTemplate.get(Instance.class, instanceId));
					// A missing row evicts the entry, so later calls query again instead of
					// caching the absence.
					if (null != cache.object) {
						instanceMap.put(instanceId, cache);
					} else {
						instanceMap.remove(instanceId);
					}
				} catch (DataAccessException e) {
					// A database error with nothing cached means the instance is skipped; with an
					// old entry, the stale instance is used.
					if (null == cache) {
						return null;
					}
				}
			}
			instance = cache.object;
		} else {
			instance = hibernateTemplate.get(Instance.class, instanceId);
		}
		return instance;
	}

	/**
	 * Returns true only when the target's response has been copied into `resp`; false means the
	 * caller should try the next instance.
	 */
	protected boolean forward(Connector connectorMeta, Instance instance, byte[] reqBody, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		if (null == instance) {
			return false;
		}
		String protocol = connectorMeta.getProperty("http.protocol", "http");
		URIBuilder uriBuilder = new URIBuilder();
		uriBuilder.setCharset(Charset.forName(connectorMeta.getProperty("http.uri.charset", "UTF-8")));
		uriBuilder.setScheme(protocol);
		uriBuilder.setHost(instance.getProperty("externalAddress", instance.getInstanceAddress()));
		// Port equals the connector's local port, or 80 or 443 by scheme, plus the instance's
		// offset; for example port 8080 with offset 100 targets 8180.
		uriBuilder.setPort(connectorMeta.getProperty("socket.local.port", Objects.equals("http", protocol) ? 80 : 443) + instance.getProperty("socket.offset", 0));
		uriBuilder.setPath(req.getRequestURI());
		// Rebuilds the query from the raw string with the connector's URI charset, so the
		// parameters are re-encoded the same way on the target.
		uriBuilder.setParameters(WWWFormCodec.parse(req.getQueryString(), uriBuilder.getCharset()));

		HttpUriRequestBase forwardRequest;
		switch (req.getMethod()) {
		case HttpPost.METHOD_NAME:
			forwardRequest = new HttpPost(uriBuilder.build());
			break;

		case HttpGet.METHOD_NAME:
			forwardRequest = new HttpGet(uriBuilder.build());
			break;

		case HttpDelete.METHOD_NAME:
			forwardRequest = new HttpDelete(uriBuilder.build());
			break;

		case HttpPut.METHOD_NAME:
			forwardRequest = new HttpPut(uriBuilder.build());
			break;

		case HttpPatch.METHOD_NAME:
			forwardRequest = new HttpPatch(uriBuilder.build());
			break;

		case HttpHead.METHOD_NAME:
			forwardRequest = new HttpHead(uriBuilder.build());
			break;

		default:
			// Methods not listed, such as OPTIONS or TRACE, reach the caller as this exception
			// instead of trying another instance.
			throw new UnsupportedOperationException(req.getMethod());
		}

		boolean forwared = false;
		Enumeration<String> names = req.getHeaderNames();
		while (names.hasMoreElements()) {
			String key = names.nextElement();
			// Content-Length is dropped because the byte-array entity supplies its own length.
			if (0 == "Content-Length".compareToIgnoreCase(key)) {
				continue;
			} else if (0 == "Forwarded".compareToIgnoreCase(key) || 0 == "X-Forwarded-For".compareToIgnoreCase(key)) {
				forwared = true;
			}
			Enumeration<String> values = req.getHeaders(key);
			while (values.hasMoreElements()) {
				forwardRequest.addHeader(key, values.nextElement());
			}
		}
		// Client address headers are added only when the request carries neither; an existing
		// chain is passed on unchanged.
		if (!forwared) {
			forwardRequest.addHeader("Forwarded", "for=" + req.getRemoteAddr());
			forwardRequest.addHeader("X-Forwarded-For", req.getRemoteAddr());
		}
		forwardRequest.addHeader(IGATE_FORWARDED, "true");
		String contentType = req.getContentType();
		// Without a request content type, the body is labelled `application/octet-stream` with the
		// request's character encoding.
		forwardRequest.setEntity(new ByteArrayEntity(reqBody, null != contentType ? ContentType.parse(contentType) : ContentType.create("application/octet-stream", req.getCharacterEncoding())));
		forwardRequest.setConfig(RequestConfig.custom()
			.setConnectTimeout(connectorMeta.getProperty("session.connect.timeout", 1000L), TimeUnit.MILLISECONDS)
			// httpclient 5 takes 0, not a negative value, for no timeout when none is set
			.setResponseTimeout(connectorMeta.getProperty("response.timeout", 0L), TimeUnit.MILLISECONDS)
			.build());

		try (CloseableHttpResponse closeableHttpResponse = httpClient.execute(forwardRequest)) {
			int status = closeableHttpResponse.getCode();
			// The target instance rejected an already forwarded request; try the next one
			if (503 == status && null != closeableHttpResponse.getFirstHeader(IGATE_FORWARDED)) {
				return false;
			}
			// Any other status, including a 503 without the marker header, counts as the target's
			// answer and is passed through with its headers and body.
			resp.setStatus(status);
			for (Header header : closeableHttpResponse.getHeaders()) {
				resp.addHeader(header.getName(), header.getValue());
			}
			if (null != closeableHttpResponse.getEntity()) {
				try (InputStream input = closeableHttpResponse.getEntity().getContent()) {
					try (OutputStream output = resp.getOutputStream()) {
						IOUtils.copy(input, output);
					}
				}
			}
			return true;
		} catch (Throwable t) {
			// Failures are logged under the connector's own logger at debug level only, then the
			// method falls through to false so the next instance is tried.
			Log logger = LogFactory.getLog("com.quaredex.igate.connector." + connectorMeta.getConnectorId());
			if (logger.isDebugEnabled()) {
				logger.debug(t.getMessage(), t);
			}
		}

		return false;
	}

}
