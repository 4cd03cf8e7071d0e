/*
 * Exports and imports Record metadata as migration payloads. makeMigrationRequest formalizes each
 * record and, unless only data is wanted, collects the records it refers to;
 * unmarshalMigrationRequest reads a payload back from JSON. saveMigrationRequest unformalizes
 * every record and inserts or updates it in one transaction, stores each record's prior version on
 * its entity, and runs the update callbacks after the transaction returns. loadMigrationRequest
 * depends on that prior version, so it must follow saving; it runs the after-insert or
 * after-update hook for each record and merges their per-instance results.
 */
package com.quaredex.igate.imanager.migration.record;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.imanager.migration.MigrationController;
import com.quaredex.igate.imanager.migration.MigrationUtil;
import com.quaredex.igate.imanager.migration.RecordMigrationEntity;
import com.quaredex.igate.imanager.record.RecordService;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.service.MetaService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Migration for Record
 */
@Controller
@RequestMapping(RecordMigrationController.URI)
public class RecordMigrationController extends MigrationController<String, Record, RecordMigration> {
    /**
     * URI
     */
    public static final String URI = "/igate/migration/record";

    public RecordMigrationController() {
        super(Record.class);
    }

    @Override
    protected String getRecvURI() {
        // Gives "/igate/migration/record/recv" as the receive endpoint.
        return RecordMigrationController.URI + "/recv";
    }

    @Override
    protected String getPK(String id) {
        // Record ids are used as primary keys without conversion.
        return id;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected RecordMigration makeMigrationRequest(List<Record> list, boolean onlyData) throws Exception {
        RecordMigration m = new RecordMigration();

        List<RecordMigrationEntity> entities = new ArrayList<>(list.size());

        for (Record r : list) {
            // Only RuntimeException and Error escape unchanged; other Throwables are wrapped,
            // ending the export at the first failing record.
            try {
                this.cachedPrivilegedMetaService.formalize(r);
            } catch(RuntimeException | Error e) {
                throw e;
            } catch(Throwable th) {
                throw new RuntimeException(th);
            }
            RecordMigrationEntity e = new RecordMigrationEntity();
            e.setRecord(r);
            // A sorted set, so repeated references to the same record are kept once.
            e.setReferRecords(new TreeSet<>());
            if (!onlyData)
                MigrationUtil.analyzeRecord(e.getReferRecords(), r, (RecordService) this.cachedPrivilegedMetaService);
            entities.add(e);
        }

        // A single record names the file by its id; any other count, including zero, uses "CFD".
        m.setName(makeFileName(!entities.isEmpty() && entities.size() <= 1 ? entities.get(0).getRecord().getRecordId() : "CFD")); //$NON-NLS-1$ //$NON-NLS-2$,
        m.setRecords(entities);
        return m;
    }

    @Override
    protected RecordMigration unmarshalMigrationRequest(byte[] b) throws IOException {
        return JsonMarshaller.unmarshal(b, RecordMigration.class);
    }

    @Override
    protected void saveMigrationRequest(final RecordMigration m) {
        long start = System.currentTimeMillis();
        // Update callbacks wait here until the transaction has returned without error.
        final List<Runnable> runnables = new LinkedList<Runnable>();
        this.transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction(TransactionStatus status) {
                // Entities are saved in list order; the first exception rethrows out of the
                // callback and takes back the whole batch.
                for (RecordMigrationEntity e : m.getRecords()) {
                    try {
                        long startSave = System.currentTimeMillis();

                        // Turns the imported form back into the stored form before it is compared
                        // with the current record.
                        cachedPrivilegedMetaService.unformalize(e.getRecord());

                        // An existing record under the same id means update, none means insert.
                        Record source = cachedPrivilegedMetaService.get(e.getRecord().getRecordId());
                        if (null == source) {
                            cachedPrivilegedMetaService.insert(e.getRecord());
                        } else {
                            Runnable runnable = cachedPrivilegedMetaService.update(e.getRecord(), source);
                            runnables.add(runnable);
                        }
                        // Keeps the pre-update record, or null after an insert, for
                        // loadMigrationRequest.
                        e.setSource(source);

                        if (logger.isDebugEnabled()) {
                            MessageLog.debug(logger, "DMGM0041",
                                "[DMGM0041] {1} elapsed to {2} on {0}", e.getRecord().getRecordId(), "Save", //$NON-NLS-1$ //$NON-NLS-2$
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
        // Executed after the transaction; a null callback means nothing to run.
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
    protected List<InstanceResult> loadMigrationRequest(RecordMigration m) {
        // Only the first model is kept whole; from later models just their response lists are
        // collected for merging.
        ExtendedModelMap model = null;
        List<List<InstanceResult>> results = new LinkedList<List<InstanceResult>>();
        for (RecordMigrationEntity e : m.getRecords()) {
            ExtendedModelMap model1 = new ExtendedModelMap();
            Record source = e.getSource();
            try {
                if (null == source) {
                    this.cachedPrivilegedMetaService.afterInserted(e.getRecord(), model1);
                } else {
                    this.cachedPrivilegedMetaService.afterUpdated(e.getRecord(), source, model1);
                }
            } catch(Throwable th) {
                // A hook failure becomes one unsuccessful InstanceResult per target instance, so
                // each instance still reports, with the IGateException message or else the
                // throwable's toString.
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
            // For two records, the first model is the base and the second's responses are the
            // single item merged into it.
            if (null == model) {
                model = model1;
            } else {
                results.add((List<InstanceResult>)model1.get("response"));
            }
        }
        // An empty record list leaves model null, so an empty result is returned.
        if (null == model) {
            return new ArrayList<InstanceResult>();
        }
        // The merged first list is the result for the whole batch.
        MetaService.mergeInstanceResult((List<InstanceResult>)model.get("response"), results);
        return (List<InstanceResult>)model.get("response");
    }

}
