/*
 * Base controller for moving one kind of privileged metadata between instances. At startup it
 * finds the cached service for the entity class by bean name, and reads which remote addresses may
 * push data in and where outgoing data is posted. Users list entities with paging state kept per
 * window and pick IDs. The controller then fetches the entities the user holds business privileges
 * for, has the subclass build a migration request, and stamps the user and time on it. It returns
 * the request, downloads it as a file, or posts it as JSON to the target's receive URI. Import and
 * receive both unmarshal, save, then load through subclass hooks.
 */
package com.quaredex.igate.imanager.migration;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.imanager.CachedPrivilegedMetaService;
import com.quaredex.imanager.api.ResponseObject;
import com.quaredex.imanager.controller.BaseController;
import com.quaredex.imanager.controller.NoPrivilegeException;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.ErrorContext;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.repository.Pagination;
import com.quaredex.imanager.repository.PrivilegedMeta;
import com.quaredex.imanager.utils.HttpClientUtils;
import com.quaredex.imanager.view.ViewMode;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.ui.Model;
import org.springframework.util.ClassUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

public abstract class MigrationController<PK extends Serializable, V extends PrivilegedMeta, M extends BaseMigration> extends BaseController {
	/**
	 * Model attribute name under which main stores the group list from the cached service.
	 */
	public static final String MODEL_GROUPS = "groups";
	/**
	 * Timestamp pattern shared by file names and request stamping. FastDateFormat is thread-safe,
	 * so one static instance serves all requests.
	 */
	protected static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd_HHmmss");
	protected final Class<V> entityClass;
	@Autowired
	protected ApplicationContext applicationConext;
	@Autowired
	@Qualifier("metaTransactionTemplate")
	protected TransactionTemplate transactionTemplate;
	@Autowired
	protected IGateInstance iGateInstance;
	protected CachedPrivilegedMetaService<PK, V> cachedPrivilegedMetaService;
	/**
	 * Base URL of the remote instance that send posts to, read from migration.target; it is null
	 * when the property is unset.
	 */
	protected String migrationTarget;
	protected Set<String> migrationSource = new TreeSet<>();

	protected MigrationController(Class<V> entityClass) {
		this.entityClass = entityClass;
	}

	/**
	 * Path appended to the target base URL by send.
	 */
	protected abstract String getRecvURI();

	@PostConstruct
	public void initialize() {
		@SuppressWarnings("unchecked")
		CachedPrivilegedMetaService<PK, V> _cachedPrivilegedMetaService = (CachedPrivilegedMetaService<PK, V>) applicationConext
				.getBean(ClassUtils.getShortNameAsProperty(entityClass) + "Service");
		cachedPrivilegedMetaService = _cachedPrivilegedMetaService;
		migrationTarget = iGateInstance.getProperty("migration.source", null);
		if (null != migrationTarget) {
			for (String src : migrationTarget.split(",")) {
				migrationSource.add(src.trim());
			}
		}
		migrationTarget = iGateInstance.getProperty("migration.target", null);
	}

	@RequestMapping(method = RequestMethod.GET)
	public void main(HttpServletRequest request, @ModelAttribute V entity, BindingResult bindingResult, Model model) {
		initMode(request, model);
		try {
			unformalize(entity);
			model.addAttribute("object", entity);
			model.addAttribute(MODEL_GROUPS, cachedPrivilegedMetaService.listGroup(entity));
			// The view mode depends only on the MigrationEditor role: Open with it, View without
			// it.
			model.addAttribute(isWritePermitted() ? ViewMode.Open : ViewMode.View);
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	@RequestMapping(path = "/list", method = RequestMethod.GET)
	public void list(@ModelAttribute V entity, @RequestHeader(name = "X-IMANAGER-WINDOW", required = false, defaultValue = "") String windowId,
			@RequestParam(name = "_pageNo", required = false, defaultValue = "0") int pageNo,
			@RequestParam(name = "_pageSize", required = false, defaultValue = "10") int pageSize, BindingResult bindingResult, Model model) {
		try {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00032", "[IMC00032] search a {2} by {0} at {1} : {3}",
						new Object[] { httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(),
								JsonMarshaller.dumpObject(entity) });
			}
			// A page number of 0, or no stored criteria for this window, starts a fresh search:
			// page 1, criteria saved, key cleared. A positive page number only records the current
			// key and page, and a negative one changes nothing. Requests without the window header
			// share the empty id.
			if (0 == pageNo || null == httpSession.getWhere(windowId)) {
				pageNo = 1;
				unformalize(entity);
				httpSession.setKey(windowId, null);
				httpSession.setPageNo(windowId, pageNo);
				httpSession.setWhere(windowId, entity);
				httpSession.setPageSize(windowId, pageSize);
			} else {
				if (0 < pageNo) {
					httpSession.setKey(windowId, cachedPrivilegedMetaService.getKey(entity));
					httpSession.setPageNo(windowId, pageNo);
				}
			}
			Pagination<V> pagination = new Pagination<>();
			// The page values live only in the session; the service call receives just the entity.
			pagination.setPage(cachedPrivilegedMetaService.list(entity));
			model.addAttribute("object", pagination);
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	@RequestMapping(value = "make", method = RequestMethod.POST)
	public void make(@ModelAttribute MigrationList migrationList, Model model) {
		try {
			List<V> entityList = getEntityList(migrationList);
			// Builds the request with full set to false and, unlike down and send, does not
			// require the MigrationEditor role.
			model.addAttribute("object", initMigrationRequest(makeMigrationRequest(entityList, false)));
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	@RequestMapping(value = "down", method = RequestMethod.POST)
	public void down(@ModelAttribute MigrationList migrationList, HttpServletResponse response) throws Exception {
		hasWritePermission();

		try {
			List<V> entityList = getEntityList(migrationList);
			M m = initMigrationRequest(makeMigrationRequest(entityList, true));
			byte[] request = marshalMigrationRequest(m);
			String fileName = URLEncoder.encode(m.getName(), JsonEncoding.UTF8.getJavaName()).replaceAll("\\+", "%20"); // URLEncoder.encode를 할 경우 띄어쓰기가 +로 변환되기 때문에 %20로 변환해준다.

			// The bytes are written straight to the response. The encoded name is given both as
			// filename and as a UTF-8 filename* so that clients supporting it can decode non-ASCII
			// names.
			response.setContentLength(request.length);
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Transfer-Encoding", "binary");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"; filename*=UTF-8''" + fileName);
			response.getOutputStream().write(request);
			response.flushBuffer();
		} catch (Throwable th) {
			if (logger.isErrorEnabled()) {
				logger.error(th.toString(), th);
			}
			// Errors are logged and rethrown rather than put in the model, because this response
			// is a binary download.
			throw th;
		}
	}

	@RequestMapping(value = "import", method = RequestMethod.POST)
	public void importFile(@RequestParam("body") MultipartFile body, Model model) {
		// The role check sits outside the try, so a missing role raises NoPrivilegeException to
		// the framework instead of becoming a model error.
		hasWritePermission();
		try {
			M m = unmarshalMigrationRequest(body.getBytes());
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMGM0040", "[IMGM0040] import the {2} by {0} at {1}",
						new Object[] { httpSession.getUserId(), httpSession.getRemote(), m.getName() });
			}
			// Saving comes before loading. The model gets the request as object and the
			// per-instance results as response.
			saveMigrationRequest(m);
			model.addAttribute("object", m);
			model.addAttribute("response", loadMigrationRequest(m));
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	@SuppressWarnings("deprecation")
	@RequestMapping(value = "send", method = RequestMethod.POST)
	public void send(@ModelAttribute MigrationList migrationList, Model model) {
		hasWritePermission();
		try {
			List<V> entityList = getEntityList(migrationList);
			M m = initMigrationRequest(makeMigrationRequest(entityList, true));
			HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
			// migration.untrustedCerts, default false, swaps in a socket factory built by the
			// helper with its last flag true. The migration.timeout value, default -1, is passed
			// as both arguments of the request config.
			if (iGateInstance.getProperty("migration.untrustedCerts", false)) {
				httpClientBuilder.setSSLSocketFactory(HttpClientUtils.createLayeredConnectionSocketFactory(null, null, true));
			}
			httpClientBuilder.setDefaultRequestConfig(
					HttpClientUtils.createRequestConfigBuilder(iGateInstance.getProperty("migration.timeout", -1), iGateInstance.getProperty("migration.timeout", -1))
							.build());
			try (CloseableHttpClient closeableHttpClient = httpClientBuilder.build()) {
				HttpPost httpPost = new HttpPost(migrationTarget + getRecvURI());

				// send
				httpPost.setEntity(new ByteArrayEntity(marshalMigrationRequest(m), ContentType.APPLICATION_OCTET_STREAM));
				// The reply is read as a JSON tree. If its result field is the text error, the
				// error field is read as a list of ErrorContext; otherwise the whole reply is read
				// as a ResponseObject, and its response goes into the model.
				JsonNode jsonNode = JsonMarshaller.objectMapper.readTree(closeableHttpClient.execute(httpPost).getEntity().getContent());
				JsonNode jsonObject = jsonNode.get("result");
				if (null != jsonObject && "error".equals(jsonObject.asText())) {
					model.addAttribute("error", JsonMarshaller.unmarshal(jsonNode.get("error"), new TypeReference<List<ErrorContext>>() {
					}));
				} else {
					model.addAttribute("response", JsonMarshaller.unmarshal(jsonNode, ResponseObject.class).getResponse());
				}
			}
			model.addAttribute("object", m);
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	@RequestMapping(value = "recv", method = RequestMethod.POST)
	public void recv(HttpServletRequest request, Model model) {
		// The caller's address must match an entry from migration.source exactly as text. The
		// check runs before the try, so a refusal propagates.
		if (!migrationSource.contains(request.getRemoteAddr())) {
			throw new NoPrivilegeException(request.getRemoteAddr());
		}

		// The session's migration flag is raised for the save and load, and lowered in finally
		// even when they fail.
		httpSession.setMigration(true);
		try {
			M m = unmarshalMigrationRequest(IOUtils.toByteArray(request.getInputStream()));
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMGM0040", "[IMGM0040] import the {2} by {0} at {1}",
						new Object[] { m.getUserId(), request.getRemoteAddr(), m.getName() });
			}
			saveMigrationRequest(m);
			model.addAttribute("response", loadMigrationRequest(m));
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		} finally {
			httpSession.setMigration(false);
		}
	}

	protected boolean isWritePermitted() {
		// Grants write access only when the current authentication holds exactly the
		// ROLE_MigrationEditor authority.
		return SecurityContextHolder.getContext().getAuthentication().getAuthorities()
				.contains(new SimpleGrantedAuthority("ROLE_MigrationEditor"));
	}

	protected void hasWritePermission() {
		if (!isWritePermitted()) {
			throw new NoPrivilegeException("MigrationEditor");
		}
	}

	protected void unformalize(V entity) throws Exception {
		cachedPrivilegedMetaService.unformalize(entity);
	}

	protected List<V> getEntityList(MigrationList migrationList) {
		LinkedList<V> list = new LinkedList<>();
		// Keeps the order of the given IDs and silently drops entities whose privilege ID is not
		// among the session's business privileges.
		for (String ids : migrationList.getTargetIds()) {
			V v = cachedPrivilegedMetaService.get(getPK(ids));
			if (isPermission(v)) {
				list.add(v);
			}
		}
		return list;
	}

	protected abstract PK getPK(String id);

	protected boolean isPermission(V v) {
		return httpSession.getBusinessPrivileges().contains(v.getPrivilegeId());
	}

	protected String makeFileName(String name) {
		return name + "_" + dateFormat.format(System.currentTimeMillis()) + ".dat";
	}

	/**
	 * The full flag is false for make and true for down and send.
	 */
	protected abstract M makeMigrationRequest(List<V> entityList, boolean full) throws Exception;

	protected M initMigrationRequest(M m) {
		// Characters 0 to 7 of the timestamp are the yyyyMMdd date, character 8 is the underscore,
		// and characters 9 to 14 are HHmmss.
		String curr = dateFormat.format(System.currentTimeMillis());
		m.setUserId(httpSession.getUserId());
		m.setMigrationDate(curr.substring(0, 8));
		m.setMigrationTime(curr.substring(9, 15));
		return m;
	}

	protected byte[] marshalMigrationRequest(M m) {
		return JsonMarshaller.marshalToBytes(m);
	}

	protected abstract M unmarshalMigrationRequest(byte[] bytes) throws IOException;

	protected abstract void saveMigrationRequest(M m);

	protected abstract List<InstanceResult> loadMigrationRequest(M m);
}
