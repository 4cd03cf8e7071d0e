/*
 * Moves interface definitions between environments. makeMigrationRequest packages each interface
 * with its recognize rows and, unless only data is wanted, the records and services it references.
 * unmarshalMigrationRequest reads such a package back from JSON bytes. saveMigrationRequest writes
 * the package in one transaction. loadMigrationRequest then sends change notifications and
 * collects per-instance results. Save must run on the same migration object before load, because
 * save stores each interface's previous state and old recognize rows on its entity.
 */
package com.quaredex.igate.imanager.migration.interfaces;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.imanager.interfacerecognize.InterfaceRecognizeService;
import com.quaredex.igate.imanager.migration.InterfaceMigrationEntity;
import com.quaredex.igate.imanager.migration.MigrationController;
import com.quaredex.igate.imanager.migration.MigrationUtil;
import com.quaredex.igate.imanager.record.RecordService;
import com.quaredex.igate.imanager.service.ServiceService;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceRecognize;
import com.quaredex.igate.repository.meta.InterfaceResponse;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.RecognizePK;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.service.MetaService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.validation.MapBindingResult;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/igate/migration/interface")
public class InterfaceMigrationController 
		extends MigrationController<String, Interface, InterfaceMigration> {
	public static final String URI = "/igate/migration/interface";

	/**
	 * Runs the named query that loads recognize rows and saves those rows directly.
	 */
	@Autowired
	@Qualifier(value = "metaTemplate")
	protected HibernateTemplate hibernateTemplate;

	@Autowired
	protected InterfaceRecognizeService interfaceRecognizeService;
	@Autowired
	protected RecordService recordService;
	@Autowired
	protected ServiceService serviceService;

	public InterfaceMigrationController() {
		super(Interface.class);
	}

	@Override
	protected String getRecvURI() {
		return URI + "/recv";
	}

	/**
	 * Interface ids are used unchanged as keys.
	 */
	@Override
	protected String getPK(String id) {
		return id;
	}

	/**
	 * Builds one entity per interface, in input order. When onlyData is true, the
	 * referenced-record and referenced-service sets stay empty rather than null.
	 */
	@Override
	protected InterfaceMigration makeMigrationRequest(List<Interface> objects, boolean onlyData) throws Exception {
		InterfaceMigration migration = new InterfaceMigration();
		List<InterfaceMigrationEntity> list = new ArrayList<InterfaceMigrationEntity>(objects.size());
		for (Interface object : objects) {
			try {
				// Checked throwables are wrapped in RuntimeException, while runtime exceptions and
				// errors pass through unchanged; the save transaction uses the same pattern.
				cachedPrivilegedMetaService.formalize(object);
			} catch (RuntimeException e) {
				throw e;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
			InterfaceMigrationEntity entity = new InterfaceMigrationEntity();
			entity.setInterface(object);
			entity.setInterfaceRecognizes((List<InterfaceRecognize>) hibernateTemplate.findByNamedQueryAndNamedParam(
					"interfaceRecognize.select", new String[] { "adapterId",
							"interfaceId" }, new Object[] {
							object.getAdapterId(), object.getInterfaceId() }));
			// A TreeSet orders and de-duplicates by its elements' own ordering, so a record or
			// service reached through several paths is kept once.
			entity.setReferRecords(new TreeSet<>());
			entity.setReferServices(new TreeSet<Service>());
			if (!onlyData) {
				if (null != object.getRequestRecordObject()) {
					// analyzeRecord adds only nested records of type 'R' or 'H', so the
					// interface's own request and response records are not themselves put in the
					// set.
					MigrationUtil.analyzeRecord(entity.getReferRecords(), 
							object.getRequestRecordObject(),
							recordService);
				}
				for (InterfaceResponse response : object.getInterfaceResponses()) {
					if (null != response.getRecordObject()) {
						MigrationUtil.analyzeRecord(entity.getReferRecords(),
								response.getRecordObject(),
								recordService);						
					}
				}
				Service service;
				for (InterfaceService newInterfaceService : object.getInterfaceServices()) {
					// Each referenced service's own request and response records are walked as
					// well, so records used only by that service land in the same set.
					service = serviceService.get(newInterfaceService.getPk().getServiceId());
					if (null != service.getRequestRecordObject()) {
						MigrationUtil.analyzeRecord(entity.getReferRecords(), 
								service.getRequestRecordObject(), 
								recordService);						
					}
					if (null != service.getResponseRecordObject()) {
						MigrationUtil.analyzeRecord(entity.getReferRecords(), 
								service.getResponseRecordObject(), 
								recordService);						
					}
					entity.getReferServices().add(service);
				}
			}
			list.add(entity);
		}
		// The package is named after the single interface's id; an empty list or more than one
		// interface gives "INF" instead.
		migration.setName(makeFileName(list.isEmpty() || list.size() > 1 ? "INF" : list.get(0).getInterface().getInterfaceId()));
		migration.setInterfaces(list);
		return migration;
	}


	@Override
	protected InterfaceMigration unmarshalMigrationRequest(byte[] data) throws IOException {
		return (InterfaceMigration) JsonMarshaller.unmarshal(data, InterfaceMigration.class);
	}

	/**
	 * Writes every interface in one transaction. The callbacks returned by update are queued and
	 * run only after the transaction call has returned; null callbacks are skipped.
	 */
	@Override
	protected void saveMigrationRequest(final InterfaceMigration m) {
		long saved = System.currentTimeMillis();
		final List<Runnable> runnables = new LinkedList<Runnable>();
		transactionTemplate.execute(new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus s) {
				long sv;
				try {
					for (InterfaceMigrationEntity entity : m.getInterfaces()) {
						sv = System.currentTimeMillis();
						Interface object = entity.getInterface();
						// The object is turned back into stored form before the lookup and the
						// insert or update; the binding result and model are holders this method
						// never reads.
						cachedPrivilegedMetaService.unformalize(object, new MapBindingResult(
								new HashMap<String, Object>(),
								"interfaceMigrationId"), 
								new ExtendedModelMap());
						Interface source = (Interface) cachedPrivilegedMetaService.get(
								entity.getInterface().getInterfaceId());
						// A new interface is inserted. For an existing one, all its current
						// recognize rows are first loaded and deleted, so the rows saved below
						// replace them.
						if (null == source) {
							cachedPrivilegedMetaService.insert(object);
						} else {
							entity.setSourceInterfaceRecognizes((List<InterfaceRecognize>) hibernateTemplate.findByNamedQueryAndNamedParam(
									"interfaceRecognize.select", new String[] { "adapterId",
											"interfaceId" }, new Object[] {
											source.getAdapterId(), source.getInterfaceId() }));
							for (InterfaceRecognize l : entity.getSourceInterfaceRecognizes()) {
								interfaceRecognizeService.delete (l);
							}
							runnables.add(cachedPrivilegedMetaService.update(object, source));
						}
						// The previous interface (null when new) and the old recognize rows stay
						// on the entity. loadMigrationRequest uses them to choose between insert,
						// update and delete notifications.
						entity.setSourceInterface(source);
						if (null != entity.getInterfaceRecognizes()) {
							for (InterfaceRecognize l : entity.getInterfaceRecognizes()) {
								hibernateTemplate.save(l);
							}
						}
						if (logger.isDebugEnabled()) {
							MessageLog.debug(logger, "DMGM0041", 
									"[DMGM0041] {1} elapsed to {2} on {0}", 
									new Object[] { entity.getInterface().getInterfaceId(), 
											"Save", 
											Long.toString(System.currentTimeMillis() - sv) });
						}
					}
				} catch (RuntimeException e) {
					throw e;
				} catch (Error e) {
					throw e;
				} catch (Throwable t) {
					throw new RuntimeException(t);
				} 
				return null;
			}
		});
		for (Runnable runnable : runnables) {
			if (null != runnable) {
				runnable.run();
			}
		}
		if (logger.isDebugEnabled()) {
			MessageLog.debug(logger, "DMGM0041", 
					"[DMGM0041] {1} elapsed to {2} on {0}", 
					new Object[] { m.getName(), 
							"Commit", 
							Long.toString(System.currentTimeMillis() - saved) });
		}
	}

	/**
	 * Reads the entity fields set by saveMigrationRequest. Without them, every recognize row
	 * counts as inserted and every interface as new.
	 */
	@Override
	protected List<InstanceResult> loadMigrationRequest(InterfaceMigration m) {
		ExtendedModelMap model = null, instance;
		List<List<InstanceResult>> responses = new LinkedList<List<InstanceResult>>(); 
		for (InterfaceMigrationEntity entity : m.getInterfaces()) {
			instance = new ExtendedModelMap();
			Interface source = entity.getSourceInterface();
			try {
				// merge interface recognizes
				Collection<InterfaceRecognize> insertInterfaceRecognizes = new TreeSet<InterfaceRecognize>();
				Collection<InterfaceRecognize[]> updateInterfaceRecognizes = new LinkedList<InterfaceRecognize[]>();
				Map<RecognizePK, InterfaceRecognize> deleteInterfaceRecognizes = new TreeMap<RecognizePK, InterfaceRecognize>();
				// Old rows are keyed by primary key. Each incoming row removes its match and
				// becomes an update pair (new, old); if there is no match, it becomes an insert.
				// Whatever is left in the map was deleted. Example: old keys A and B with new keys
				// B and C give update B, insert C and delete A.
				if (null != entity.getSourceInterfaceRecognizes()){
					for (InterfaceRecognize interfaceRecognize : entity.getSourceInterfaceRecognizes()) {
						deleteInterfaceRecognizes.put(interfaceRecognize.getPk(), interfaceRecognize);
					}
				}
				if (null != entity.getInterfaceRecognizes()){
					InterfaceRecognize old;
					for (InterfaceRecognize interfaceRecognize : entity.getInterfaceRecognizes()) {
						old = deleteInterfaceRecognizes.remove(interfaceRecognize.getPk());
						// 존재하면
						if (null != old) {
							updateInterfaceRecognizes.add(new InterfaceRecognize[] {interfaceRecognize, old});
						} else {
							insertInterfaceRecognizes.add(interfaceRecognize);
						}
					}
				}
				
				// notify inserted, updated and deleted interface recognizes
				for (InterfaceRecognize obj : insertInterfaceRecognizes) {
					interfaceRecognizeService.afterInserted(obj, instance);
				}
				for (InterfaceRecognize[] obj : updateInterfaceRecognizes) {
					interfaceRecognizeService.afterUpdated(obj[0], obj[1], instance);
				}
				for (InterfaceRecognize obj : deleteInterfaceRecognizes.values()) {
					interfaceRecognizeService.afterDeleted(obj, instance);
				}
				if (null == source) {
					cachedPrivilegedMetaService.afterInserted(entity.getInterface(), instance);
				} else {
					cachedPrivilegedMetaService.afterUpdated(entity.getInterface(), source, instance);
				}
			} catch (Throwable th) {
				List<InstanceResult> responseList = new LinkedList<InstanceResult>();
				String errorCode = th instanceof IGateException ? th.getMessage()
						: th.toString();
				InstanceResult response;
				for (String instanceId : cachedPrivilegedMetaService
						.getTargetInstances()) {
					response = new InstanceResult();
					response.setInstanceId(instanceId);
					response.setResponse(errorCode);
					response.setSuccess(false);
					responseList.add(response);
				}
				instance.addAttribute("response", responseList);
			}
			// The first entity's model is the base. Later entities' response lists are gathered
			// and merged into its list, which is what this method returns.
			if (null == model) {
				model = instance;
			} else {
				responses.add((List<InstanceResult>) instance
						.get("response"));
			}
		}
		// Reached only when the package holds no interfaces.
		if (null == model) {
			return new ArrayList<InstanceResult>();
		}
		MetaService.mergeInstanceResult((List) model
				.get("response"), responses);
		return (List<InstanceResult>) model.get("response");
	}
}
