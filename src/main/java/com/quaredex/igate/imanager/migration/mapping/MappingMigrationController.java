/*
 * Builds, reads and applies migration packages of mapping definitions. makeMigrationRequest
 * formalizes each selected Mapping and wraps it in a MappingMigrationEntity. Unless only data is
 * wanted, it also gathers the records that the mapping rules refer to. On receipt,
 * saveMigrationRequest inserts or updates every mapping in one transaction and stores the earlier
 * persisted copy as the entity's source. loadMigrationRequest then reads that source to pick the
 * post-insert or post-update step, so save must run before load on the same object.
 */
package com.quaredex.igate.imanager.migration.mapping;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.imanager.migration.MappingMigrationEntity;
import com.quaredex.igate.imanager.migration.MigrationController;
import com.quaredex.igate.imanager.migration.MigrationUtil;
import com.quaredex.igate.imanager.record.RecordService;
import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.igate.repository.meta.MappingDetail;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.service.MetaService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.validation.MapBindingResult;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(MappingMigrationController.URI)
public class MappingMigrationController extends MigrationController<String, Mapping, MappingMigration> {
	/**
	 * 매핑 마이그레이션 URI.
	 */
	public static final String URI = "/igate/migration/mapping";
	/**
	 * 레코드 서비스.
	 */
	@Autowired
	protected RecordService recordService;
	/**
	 * 생성자.
	 */
	public MappingMigrationController() {
		// The entity class given here tells the generic migration base which meta type this
		// controller handles.
		super(Mapping.class);
	}

	@Override
	protected String getRecvURI() {
		return "/igate/migration/mapping/recv";
	}
	
	@Override
	protected String getPK(String pk) {
		return pk;
	}
	
	/**
	 * Builds one entity per input mapping, in input order. The referRecords set is always created,
	 * so it is empty rather than null when onlyData is true.
	 */
	@Override
	protected MappingMigration makeMigrationRequest(List<Mapping> list, final boolean onlyData) throws Exception {
		MappingMigration m = new MappingMigration();
		
		final ArrayList<MappingMigrationEntity> mappingMigrationList = new ArrayList<MappingMigrationEntity>(list.size());		
		for (Mapping mapping : list) {
			// Checked throwables from formalize are wrapped in RuntimeException so they can leave
			// the loop. Runtime exceptions and errors pass through unchanged, and any failure
			// aborts the whole package.
			try {
				cachedPrivilegedMetaService.formalize(mapping);
			} catch (RuntimeException re) {
				throw re;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
			final MappingMigrationEntity mappingMigrationEntity = new MappingMigrationEntity();
			mappingMigrationEntity.setMapping(mapping);
			mappingMigrationEntity.setReferRecords(new TreeSet<>());
			if (!onlyData) {
				for (MappingDetail mappingDetail : mapping.getMappingDetails()) {
					// The entity's own sorted set is passed in, so references found in every
					// detail's rule collect into one set per mapping.
					MigrationUtil.analyzeMappingRule(mappingMigrationEntity.getReferRecords(), mappingDetail
							.getMappingRuleObject(), recordService);
				}
			}
			mappingMigrationList.add(mappingMigrationEntity);
		}
		
		// A single mapping names the file after its id. An empty list, or for example three
		// mappings, uses HMP instead.
		m.setName(this.makeFileName(mappingMigrationList.isEmpty() || (mappingMigrationList.size() > 1) ? 
				"HMP" : mappingMigrationList.get(0).getMapping().getMappingId()));
		m.setMappingList(mappingMigrationList);
		
		return m;
	}
	
	@Override
	protected MappingMigration unmarshalMigrationRequest(byte[] message) throws IOException {
		return (MappingMigration) JsonMarshaller.unmarshal(message, MappingMigration.class);
	}
	
	@Override
	protected void saveMigrationRequest(final MappingMigration m) {
		long start = System.currentTimeMillis();
		
		final List<Runnable> updates = new LinkedList<Runnable>();
		// The callback throws only runtime exceptions or errors, and TransactionTemplate rolls the
		// transaction back on those, so a failure on one mapping stops the whole batch.
		transactionTemplate.execute(new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus status) {
				for (MappingMigrationEntity mappingMigrationEntity : m.getMappingList()) {
					try {
						long startSave = System.currentTimeMillis();
						cachedPrivilegedMetaService.unformalize(mappingMigrationEntity.getMapping(),
								new MapBindingResult(new HashMap<String, String>(), "mappingMigrationId"), new ExtendedModelMap());
						// The stored copy is read after unformalize and before writing. It is null
						// exactly when the id is new, and otherwise serves as the previous state
						// for the update.
						Mapping source = (Mapping) cachedPrivilegedMetaService.get(mappingMigrationEntity.getMapping().getMappingId());
						if (null == source) {
							cachedPrivilegedMetaService.insert(mappingMigrationEntity.getMapping());
						} else {
							updates.add(cachedPrivilegedMetaService.update(mappingMigrationEntity.getMapping(), source));
						}
						// A null source marks an insert; loadMigrationRequest reads it to choose
						// between afterInserted and afterUpdated.
						mappingMigrationEntity.setSource(source);
						if (logger.isDebugEnabled())
							MessageLog.debug(logger, "DMGM0041", "[DMGM0041] {1} elapsed to {2} on {0}",
									new Object[] { mappingMigrationEntity.getMapping().getMappingId(), "Save", Long.toString(System.currentTimeMillis() - startSave) });
					} catch (RuntimeException re) {
						throw re;
					} catch (Error e) {
						throw e;
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
				}
				return null;
			}
		});
		
		// Update steps run only after the transaction callback has returned, in mapping order, and
		// null steps are skipped.
		for (Runnable u : updates) {
			if (null != u) {
				u.run();
			}
		}	
		if (logger.isDebugEnabled())
			MessageLog.debug(logger, "DMGM0041", "[DMGM0041] {1} elapsed to {2} on {0}",
					new Object[] { m.getName(), "Commit", Long.toString(System.currentTimeMillis() - start) });
	}
	
	/**
	 * Runs the post-save step for each mapping and merges the later instance-result lists into the
	 * first, which is returned.
	 */
	@Override
	protected List<InstanceResult> loadMigrationRequest(final MappingMigration m) {
		ExtendedModelMap rets = null;
		List<List<InstanceResult>> instanceResults = new LinkedList<List<InstanceResult>>();
		
		for (MappingMigrationEntity mappingMigraionEntity : m.getMappingList()) {
			ExtendedModelMap model = new ExtendedModelMap();
			Mapping source = mappingMigraionEntity.getSource();
			
			try {
				if (null == source) {
					cachedPrivilegedMetaService.afterInserted(mappingMigraionEntity.getMapping(), model);
				} else {
					cachedPrivilegedMetaService.afterUpdated(mappingMigraionEntity.getMapping(), source, model);
				}
			} catch (Throwable th) {
				// A failure does not stop the loop. Every target instance gets a failed result
				// carrying the IGateException message, or toString for other throwables, under the
				// same response key a successful step would fill.
				List<InstanceResult> instances = new LinkedList<InstanceResult>();
				String response = th instanceof IGateException ? ((IGateException)th).getMessage() : th.toString();
				for (String instanceId : cachedPrivilegedMetaService.getTargetInstances()) {
					InstanceResult instanceResult = new InstanceResult();
					instanceResult.setInstanceId(instanceId);
					instanceResult.setResponse(response);
					instanceResult.setSuccess(false);
					instances.add(instanceResult);
				}
				model.addAttribute("response", instances);
			}
			
			// The first model becomes the base; with three mappings, the second and third response
			// lists are merged into the first one.
			if (null == rets) {
				rets = model;
			} else {
				instanceResults.add((List<InstanceResult>)model.get("response"));
			}
		}
		
		// An empty mapping list leaves rets null, so an empty result is returned.
		if (null == rets) {
			return new ArrayList<InstanceResult>();
		}
		MetaService.mergeInstanceResult((List<InstanceResult>)rets.get("response"), instanceResults);
		
		return (List<InstanceResult>)rets.get("response");
	}

}
