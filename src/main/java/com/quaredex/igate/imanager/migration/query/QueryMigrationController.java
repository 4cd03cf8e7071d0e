/*
 * Exports and imports Query metadata as migration payloads. makeMigrationRequest formalizes each
 * query and, unless only data is wanted, gathers the records that its input and output records
 * refer to; unmarshalMigrationRequest reads a payload back from JSON. saveMigrationRequest
 * unformalizes every query and inserts or updates it in one transaction, keeps each query's
 * previously stored version on its entity, and runs the update callbacks only after that
 * transaction returns. loadMigrationRequest must follow saving, because it reads that stored
 * version to pick the after-insert or after-update hook, then merges every hook's per-instance
 * results into one list.
 */
package com.quaredex.igate.imanager.migration.query;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.imanager.migration.MigrationController;
import com.quaredex.igate.imanager.migration.MigrationUtil;
import com.quaredex.igate.imanager.migration.QueryMigrationEntity;
import com.quaredex.igate.imanager.record.RecordService;
import com.quaredex.igate.repository.meta.Query;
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
 * Migration for Query
 */

@Controller
@RequestMapping(QueryMigrationController.URI)
public class QueryMigrationController extends MigrationController<String, Query, QueryMigration> {
    /**
     * URI
     */
    public static final String URI = "/igate/migration/query";

    /**
     * Record Service
     */
    @Autowired
    protected RecordService recordService;
    
    protected QueryMigrationController() {
        super(Query.class);
    }

    @Override
    protected String getRecvURI() {
        // The receive endpoint sits under this controller's own mapping, giving
        // "/igate/migration/query/recv".
        return QueryMigrationController.URI + "/recv";
    }

    @Override
    protected String getPK(String id) {
        // Query ids serve as primary keys unchanged.
        return id;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected QueryMigration makeMigrationRequest(List<Query> list, boolean onlyData) throws Exception {
        QueryMigration m = new QueryMigration();

        List<QueryMigrationEntity> entities = new ArrayList<QueryMigrationEntity>(list.size());

        for (Query q : list) {
            // RuntimeException and Error pass through as they are, and any other Throwable is
            // wrapped in a RuntimeException, so one failing query stops the whole export.
            try {
                this.cachedPrivilegedMetaService.formalize(q);    
            } catch(RuntimeException | Error e) {
                throw e;
            } catch(Throwable th) {
                throw new RuntimeException(th);
            }
            QueryMigrationEntity e = new QueryMigrationEntity();
            e.setQuery(q);
            // One sorted set without duplicates is shared by the input and output analysis, so a
            // record reached from both sides is listed once.
            e.setReferRecords(new TreeSet<>());
            // With onlyData set, no dependency analysis runs and the set stays empty.
            if (!onlyData) {
                if (null != q.getInputRecordObject())
                    MigrationUtil.analyzeRecord(e.getReferRecords(), q.getInputRecordObject(), this.recordService);
                if (null != q.getOutputRecordObject())
                    MigrationUtil.analyzeRecord(e.getReferRecords(), q.getOutputRecordObject(), this.recordService);
            }
            entities.add(e);
        }

        // The condition holds for exactly one query, whose id then names the file; with zero or
        // two queries, for example, makeFileName receives "QRY".
        m.setName(makeFileName(!entities.isEmpty() && entities.size() <= 1 ? entities.get(0).getQuery().getQueryId() : "QRY")); //$NON-NLS-1$ //$NON-NLS-2$
        m.setQueries(entities);
        return m;
    }

    @Override
    protected QueryMigration unmarshalMigrationRequest(byte[] b) throws IOException {
        return JsonMarshaller.unmarshal(b, QueryMigration.class);
    }

    @Override
    protected void saveMigrationRequest(final QueryMigration m) {
        long start = System.currentTimeMillis();
        // Callbacks returned by update are held here and run only after execute returns normally,
        // so none of them run when the transaction fails.
        final List<Runnable> runnables = new LinkedList<Runnable>();
        this.transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                // An exception for any entity leaves the loop and rethrows out of the callback, so
                // earlier inserts and updates in this batch go back with the transaction.
                for (QueryMigrationEntity e : m.getQueries()) {
                    try {
                        long startSave = System.currentTimeMillis();

                        Query q = e.getQuery();
                        // Reverses the export-side formalize; the binding result and model are
                        // fresh objects that nothing here reads afterward.
                        cachedPrivilegedMetaService.unformalize(q,
                            new MapBindingResult(new HashMap<String, Object>(), "queryMigrationId"),
                                new ExtendedModelMap());

                        // Whether the id is already stored decides between insert and update.
                        Query source = cachedPrivilegedMetaService.get(e.getQuery().getQueryId());
                        if (null == source) {
                            cachedPrivilegedMetaService.insert(q);
                        } else {
                            Runnable runnable = cachedPrivilegedMetaService.update(q, source);
                            runnables.add(runnable);
                        }
                        // A null source marks an insert, and loadMigrationRequest relies on it to
                        // choose the matching hook.
                        e.setSourceQuery(source);

                        if (logger.isDebugEnabled()) {
                            MessageLog.debug(logger, "DMGM0041",
                                "[DMGM0041] {1} elapsed to {2} on {0}", e.getQuery().getQueryId(), "Save", //$NON-NLS-1$ //$NON-NLS-2$
                                    Long.toString(System.currentTimeMillis() - startSave));
                        }
                    } catch(RuntimeException | Error ex) {
                        throw ex;
                    } catch(Throwable th) {
                        throw new RuntimeException(th);
                    }
                }
                return null;
            }
        });
        // Runs outside the transaction; null callbacks from update are skipped.
        for (Runnable runnable : runnables)
            if (null != runnable)
                runnable.run();
        if (logger.isDebugEnabled()) {
            MessageLog.debug(logger, "DMGM0041",
                "[DMGM0041] {1} elapsed to {2} on {0}", m.getName(), "Commit", //$NON-NLS-1$ //$NON-NLS-2$
                    Long.toString(System.currentTimeMillis() - start));
        }
    }

    @Override
    protected List<InstanceResult> loadMigrationRequest(QueryMigration m) {
        // The first entity's model supplies the base result list; responses of later entities are
        // gathered in results and merged into it at the end.
        ExtendedModelMap model = null;
        List<List<InstanceResult>> results = new LinkedList<List<InstanceResult>>();
        for (QueryMigrationEntity e : m.getQueries()) {
            ExtendedModelMap model1 = new ExtendedModelMap();
            Query source = e.getSourceQuery();
            try {
                if (null == source) {
                    this.cachedPrivilegedMetaService.afterInserted(e.getQuery(), model1);
                } else {
                    this.cachedPrivilegedMetaService.afterUpdated(e.getQuery(), source, model1);
                }
            } catch(Throwable th) {
                // A failing hook still yields one failed entry per target instance: with two
                // target instances, two entries carry the same message, the exception's own
                // message for IGateException and its toString otherwise.
                List<InstanceResult> instances = new LinkedList<>();
                String response = th instanceof IGateException ? th.getMessage() : th.toString();
                for (String instanceId : this.cachedPrivilegedMetaService.getTargetInstances()) {
                    InstanceResult ir = new InstanceResult();
                    ir.setInstanceId(instanceId);
                    ir.setResponse(response);
                    ir.setSuccess(false);
                    instances.add(ir);
                }
                model1.addAttribute("response", instances);
            }
            // With three queries, the first model becomes the base and the other two response
            // lists go into results.
            if (null == model) {
                model = model1;
            } else {
                results.add((List<InstanceResult>)model1.get("response"));
            }
        }
        // With no queries model stays null, so an empty result is returned.
        if (null == model) {
            return new ArrayList<InstanceResult>();
        }
        // Folds the later response lists into the first entity's list, which is then returned.
        MetaService.mergeInstanceResult((List<InstanceResult>)model.get("response"), results);
        return (List<InstanceResult>)model.get("response");
    }

}
