/*
 * Builds, reads and applies migration packages of operation definitions. makeMigrationRequest
 * formalizes each Operation, and unless only data is wanted it collects the records, activities,
 * operations and queries the operation refers to. On receipt, saveMigrationRequest marks each
 * operation rule dirty, then inserts or updates it in one transaction and keeps the earlier stored
 * copy as the entity's source. Update steps run after the transaction. loadMigrationRequest then
 * uses the source to choose the post-insert or post-update step and merges the per-operation
 * instance results.
 */
package com.quaredex.igate.imanager.migration.operation;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.imanager.activity.ActivityService;
import com.quaredex.igate.imanager.migration.MigrationController;
import com.quaredex.igate.imanager.migration.MigrationUtil;
import com.quaredex.igate.imanager.migration.OperationMigrationEntity;
import com.quaredex.igate.imanager.operation.OperationService;
import com.quaredex.igate.imanager.query.QueryService;
import com.quaredex.igate.imanager.record.RecordService;
import com.quaredex.igate.imanager.service.ServiceService;
import com.quaredex.igate.repository.meta.MappingDetail;
import com.quaredex.igate.repository.meta.Operation;
import com.quaredex.igate.repository.meta.ReferenceMapping;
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

/**
 * 동작 마이그레이션 컨트롤러.
 */
@Controller
@RequestMapping(OperationMigrationController.URI)
public class OperationMigrationController extends MigrationController<String, Operation, OperationMigration> {
	/**
	 * 동작 마이그레이션 URI.
	 */
	public static final String URI = "/igate/migration/operation";
	/**
	 * 액티비티 서비스.
	 */
	@Autowired
	protected ActivityService activityService;
	/**
	 * 조회 서비스.
	 */
	@Autowired
	protected QueryService queryService;
	/**
	 * 레코드 서비스.
	 */
	@Autowired
	protected RecordService recordService;
	/**
	 * 서비스 서비스.
	 */
	@Autowired
	protected ServiceService serviceService;
	/**
	 * 생성자.
	 */
	public OperationMigrationController() {
		// The entity class passed up tells the generic migration base which meta type this
		// controller handles.
		super(Operation.class);
	}

	@Override
	protected String getRecvURI() {
		return "/igate/migration/operation/recv";
	}
	
	@Override
	protected String getPK(String pk) {
		return pk;
	}
	
	/**
	 * Produces one entity per operation, in input order. All four reference sets are created up
	 * front, so with onlyData they travel empty rather than null.
	 */
	@Override
	protected OperationMigration makeMigrationRequest(List<Operation> list, final boolean onlyData) throws Exception {
		OperationMigration o = new OperationMigration();
		
		final ArrayList<OperationMigrationEntity> operationMigrationList = new ArrayList<OperationMigrationEntity>(list.size());		
		for (Operation operation : list) {
			// Checked throwables from formalize are wrapped in RuntimeException; runtime
			// exceptions and errors are rethrown as they are, ending the build.
			try {
				cachedPrivilegedMetaService.formalize(operation);
			} catch (RuntimeException re) {
				throw re;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
			final OperationMigrationEntity operationMigrationEntity = new OperationMigrationEntity();
			operationMigrationEntity.setOperation(operation);
			operationMigrationEntity.setReferRecords(new TreeSet<>());
			operationMigrationEntity.setReferActivitys(new TreeSet<>());
			operationMigrationEntity.setReferOperations(new TreeSet<>());
			operationMigrationEntity.setReferQueries(new TreeSet<>());
			if (!onlyData) {
				// Record references come from the mapping rules of every mapping the operation
				// references, all gathered into the entity's single record set.
				for (ReferenceMapping referenceMapping : operation.getReferenceMappings()) {
					for (MappingDetail mappingDetail : referenceMapping.getMappingObject().getMappingDetails()) {
						MigrationUtil.analyzeMappingRule(operationMigrationEntity.getReferRecords(), mappingDetail.getMappingRuleObject(), recordService);
					}
				}
				MigrationUtil.analyzeOperation(operationMigrationEntity.getReferActivitys(), operation, activityService);
				// The meta service is cast to OperationService here, so this controller works only
				// when that service is an OperationService; otherwise the cast throws.
				MigrationUtil.analyzeOperation(operationMigrationEntity.getReferOperations(), operation, (OperationService) cachedPrivilegedMetaService);
				MigrationUtil.analyzeOperation(operationMigrationEntity.getReferQueries(), operation, queryService);
			}
			operationMigrationList.add(operationMigrationEntity);
		}
		
		// One operation names the file after its id. No operations or several operations, for
		// example two, fall back to UOP.
		o.setName(this.makeFileName(operationMigrationList.isEmpty() || (operationMigrationList.size() > 1) ? 
				"UOP" : operationMigrationList.get(0).getOperation().getOperationId()));
		o.setOperations(operationMigrationList);
		
		return o;
	}
	
	@Override
	protected OperationMigration unmarshalMigrationRequest(byte[] message) throws IOException {
		return (OperationMigration) JsonMarshaller.unmarshal(message, OperationMigration.class);
	}
	
	@Override
	protected void saveMigrationRequest(final OperationMigration m) {
		long start = System.currentTimeMillis();
		
		final List<Runnable> updates = new LinkedList<Runnable>();
		// Each insert or update runs inside one transaction. A runtime exception from the callback
		// makes TransactionTemplate roll it back, so one failing operation stops the batch.
		transactionTemplate.execute(new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus status) {
				for (OperationMigrationEntity operationMigrationEntity : m.getOperations()) {
					try {
						long startSave = System.currentTimeMillis();
						
						Operation entity = operationMigrationEntity.getOperation();
						// The dirty flag is set on every incoming operation before unformalize and
						// save, whether it ends up inserted or updated.
						entity.setOperationRuleDirty(true);
						
						cachedPrivilegedMetaService.unformalize(entity, 
								new MapBindingResult(new HashMap<String, String>(), "operationMigrationId"), new ExtendedModelMap());
						// The lookup uses the incoming id before anything is written, so a null
						// result means the operation is new, and a non-null result is the prior
						// state handed to update.
						Operation source = (Operation) cachedPrivilegedMetaService.get(operationMigrationEntity.getOperation().getOperationId());
						if (null == source) {
							cachedPrivilegedMetaService.insert(entity);
						} else {
							updates.add(cachedPrivilegedMetaService.update(entity, source));
						}
						// Null here signals an insert to loadMigrationRequest.
						operationMigrationEntity.setSource(source);
						if (logger.isDebugEnabled())
							MessageLog.debug(logger, "DMGM0041", "[DMGM0041] {1} elapsed to {2} on {0}",
									new Object[] { operationMigrationEntity.getOperation().getOperationId(), "Save", Long.toString(System.currentTimeMillis() - startSave) });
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
		
		// Deferred update steps run once the transaction call has returned, in the order the
		// operations were saved. Null entries are skipped.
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
	 * Returns the first operation's instance results with the results of every later operation
	 * merged into them, or an empty list when there are none.
	 */
	@Override
	protected List<InstanceResult> loadMigrationRequest(final OperationMigration m) {
		ExtendedModelMap rets = null;
		List<List<InstanceResult>> instanceResults = new LinkedList<List<InstanceResult>>();
		
		for (OperationMigrationEntity operationMigraionEntity : m.getOperations()) {
			ExtendedModelMap model = new ExtendedModelMap();
			Operation source = operationMigraionEntity.getSource();
			
			try {
				if (null == source) {
					cachedPrivilegedMetaService.afterInserted(operationMigraionEntity.getOperation(), model);
				} else {
					cachedPrivilegedMetaService.afterUpdated(operationMigraionEntity.getOperation(), source, model);
				}
			} catch (Throwable th) {
				// A failed post-save step becomes one unsuccessful result per target instance,
				// with the IGateException message or the throwable's toString. The loop then goes
				// on to the next operation.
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
			
			// Only the first model is kept whole; each later model adds just its response list to
			// the merge input.
			if (null == rets) {
				rets = model;
			} else {
				instanceResults.add((List<InstanceResult>)model.get("response"));
			}
		}
		
		// An empty operation list leaves rets null, so an empty result is returned.
		if (null == rets) {
			return new ArrayList<InstanceResult>();
		}
		MetaService.mergeInstanceResult((List<InstanceResult>)rets.get("response"), instanceResults);
		
		return (List<InstanceResult>)rets.get("response");
	}

}
