/*
 * Manages query metadata together with the input and output records embedded in each query,
 * saving, regrouping and cleaning up those records alongside the query. findRecord pairs the new
 * and old record objects by record id and splits them into delete, insert and update lists, always
 * in that order. saveRecord writes the inserts and updates through RecordService inside the
 * query's transaction and returns the records that dropped out; update and delete hand those back
 * as a Runnable that deletes each one in its own transaction. The after-hooks walk the same three
 * lists to run record post-processing and merge the record responses into the query's response.
 * analyzeRequest, analyzeResult and sampleResult call target instances over JMX, stopping at the
 * first success.
 */
package com.quaredex.igate.imanager.query;

import com.quaredex.igate.database.QueryMBean;
import com.quaredex.igate.imanager.CachedPrivilegedMetaService;
import com.quaredex.igate.imanager.record.RecordService;
import com.quaredex.igate.repository.meta.Query;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.imanager.repository.InstanceResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.MapBindingResult;

@Service
public class QueryService extends CachedPrivilegedMetaService<String, Query> {
    /**
     * Formalizes, validates, loads, saves and post-processes the records embedded in a query.
     */
    @Autowired
    protected RecordService recordService;
    /**
     * Used only by runRecordDelete to open and finish a transaction for each record it deletes.
     */
    @Autowired
    @Qualifier("metaTransaction")
    protected HibernateTransactionManager hibernateTransactionManager;

    public QueryService() {
        super("query", 1);
    }

    /**
     * referencingRecord casts the base repository back to QueryRepository, so the repository set
     * here must be that type.
     */
    @Autowired
    public void setQueryRepository(QueryRepository queryRepository) {
        super.setRepository(queryRepository);
    }

    @Override
    public void formalize(Query entity) throws Exception {
        if (null != entity.getInputRecordObject())
            recordService.formalize(entity.getInputRecordObject());
        if (null != entity.getOutputRecordObject())
            recordService.formalize(entity.getOutputRecordObject());

        super.formalize(entity);
    }

    @Override
    public void unformalize(Query entity, BindingResult bindingResult, Model model) throws Exception {
        super.unformalize(entity, bindingResult, model);
        // Records are checked only when the query passed validation; a null bindingResult skips
        // record validation entirely.
        if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
            if (null != entity.getInputRecordObject()) {
                // The embedded record takes its privilege, private flag and group from the query,
                // so the query's access settings override the record's own.
                Record record = entity.getInputRecordObject();
                record.setPrivilegeId(entity.getPrivilegeId());
                record.setPrivateYn(entity.getPrivateYn());
                record.setRecordGroup(entity.getQueryGroup());

                // Record errors collect in a separate MapBindingResult named after the query
                // field; any error there becomes one EMGM0011 error on inputRecordId instead of
                // being copied one by one.
                MapBindingResult mapBindingResult = new MapBindingResult(new HashMap<>(), "inputRecordId");
                recordService.unformalize(record, mapBindingResult, new ExtendedModelMap());
                if (0 != mapBindingResult.getErrorCount())
                    bindingResult.rejectValue(mapBindingResult.getObjectName(), "EMGM0011", new String[]{mapBindingResult.getObjectName()}, "[EMGM0011] Invalid object at {0}");
            }
            if (null != entity.getOutputRecordObject()) {
                Record record = entity.getOutputRecordObject();
                record.setPrivilegeId(entity.getPrivilegeId());
                record.setPrivateYn(entity.getPrivateYn());
                record.setRecordGroup(entity.getQueryGroup());

                // Same as the input record, with errors reported against outputRecordId.
                MapBindingResult mapBindingResult = new MapBindingResult(new HashMap<>(), "outputRecordId");
                recordService.unformalize(record, mapBindingResult, new ExtendedModelMap());
                if (0 != mapBindingResult.getErrorCount())
                    bindingResult.rejectValue(mapBindingResult.getObjectName(), "EMGM0011", new String[]{mapBindingResult.getObjectName()}, "[EMGM0011] Invalid object at {0}");
            }
        }
    }

    @Override
    public Query get(String id) {
        Query query = super.get(id);
        if (null != query) {
            if (null != query.getInputRecordId())
                query.setInputRecordObject(recordService.get(query.getInputRecordId()));
            // When the output id equals the input id, the record is not fetched a second time, so
            // the output object stays whatever super.get left.
            if (null != query.getOutputRecordId() && !query.getOutputRecordId().equals(query.getInputRecordId()))
                query.setOutputRecordObject(recordService.get(query.getOutputRecordId()));
        }
        return query;
    }

    @Override
    @Transactional("metaTransaction")
    public void insert(Query entity) throws Exception {
        // Records are saved before the query row. With no source, findRecord looks each record up
        // by id, so an existing record is updated and a new one inserted.
        saveRecord(entity, null);
        super.insert(entity);
    }

    @Override
    @Transactional("metaTransaction")
    public Runnable update(Query entity, Query source) throws Exception {
        // Records present in source but absent from entity are not deleted here; the returned
        // Runnable deletes them when the caller runs it.
        final Collection<Record> subRecords = saveRecord(entity, source);
        super.evict(source);
        super.update(entity, source);
        return () -> runRecordDelete(subRecords);
    }

    @Override
    @Transactional("metaTransaction")
    public Runnable delete(Query entity) throws Exception {
        super.delete(entity);
        // A null entity puts every record of the deleted query on the delete list, so saveRecord
        // writes nothing and returns them all. When input and output share an id, the map holds
        // one entry and the record is returned once.
        final Collection<Record> subRecords = saveRecord(null, entity);
        return () -> runRecordDelete(subRecords);
    }

    @Override
    public void afterInserted(Serializable entity, Model model) throws Exception {
        // With a non-null entity and no source, every map entry has slot 0 set, so the delete list
        // is always empty and is only skipped below.
        Iterator<Collection<Record[]>> it = findRecord((Query) entity, null).iterator();

        ExtendedModelMap extendedModelMap = new ExtendedModelMap();
        // Base hooks write into a private map so the merged response can be built before anything
        // reaches the caller's model.
        super.afterInserted(entity, extendedModelMap);

        List<List<InstanceResult>> subResults = new LinkedList<>();

        ExtendedModelMap subModelMap = new ExtendedModelMap();

        /* delete */
        it.next();

        /* insert */
        for (Record[] record : it.next()) {
            // subModelMap is reused for every record, so each "response" is read right after its
            // call, before the next call writes to the map.
            recordService.afterInserted(record[0], subModelMap);
            subResults.add((List<InstanceResult>) subModelMap.get("response"));
        }

        /* update */
        for (Record[] record : it.next()) {
            // The old record is evicted before afterUpdated, matching the evict-then-update order
            // used in saveRecord.
            recordService.evict(record[1]);
            recordService.afterUpdated(record[0], record[1], subModelMap);
            subResults.add((List<InstanceResult>) subModelMap.get("response"));
        }

        mergeInstanceResult((List<InstanceResult>) extendedModelMap.get("response"), subResults);

        model.addAllAttributes(extendedModelMap);
    }

    @Override
    public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
        Iterator<Collection<Record[]>> it = findRecord((Query) entity, (Query) source).iterator();

        ExtendedModelMap extendedModelMap = new ExtendedModelMap();
        super.afterUpdated(entity, source, extendedModelMap);

        List<List<InstanceResult>> subResults = new LinkedList<>();

        ExtendedModelMap subModelMap = new ExtendedModelMap();

        /* delete */
        for (Record[] record : it.next()) {
            // Only records that isExists can no longer find get delete post-processing; a record
            // whose deferred deletion failed or has not run yet is skipped.
            if (!recordService.isExists(record[1].getRecordId())) {
                recordService.afterDeleted(record[1], subModelMap);
                subResults.add((List<InstanceResult>) subModelMap.get("response"));
            }
        }

        /* insert */
        for (Record[] record : it.next()) {
            recordService.afterInserted(record[0], subModelMap);
            subResults.add((List<InstanceResult>) subModelMap.get("response"));
        }

        /* update */
        for (Record[] record : it.next()) {
            recordService.evict(record[1]);
            recordService.afterUpdated(record[0], record[1], subModelMap);
            subResults.add((List<InstanceResult>) subModelMap.get("response"));
        }

        mergeInstanceResult((List<InstanceResult>) extendedModelMap.get("response"), subResults);

        model.addAllAttributes(extendedModelMap);
    }

    @Override
    public void afterDeleted(Query entity, Model model) throws Exception {
        // With a null entity every entry has slot 0 empty, so only the delete list, the first one,
        // is read.
        Iterator<Collection<Record[]>> it = findRecord(null, entity).iterator();

        ExtendedModelMap extendedModelMap = new ExtendedModelMap();
        super.afterDeleted(entity, extendedModelMap);

        List<List<InstanceResult>> subResults = new LinkedList<>();

        ExtendedModelMap subModelMap = new ExtendedModelMap();

        /* delete */
        for (Record[] record : it.next()) {
            if (!recordService.isExists(record[1].getRecordId())) {
                recordService.afterDeleted(record[1], subModelMap);
                subResults.add((List<InstanceResult>) subModelMap.get("response"));
            }
        }

        mergeInstanceResult((List<InstanceResult>) extendedModelMap.get("response"), subResults);

        model.addAllAttributes(extendedModelMap);
    }

    @Override
    @Transactional("metaTransaction")
    public void updateGroup(Query entity, Query source) throws Exception {
        super.evict(source);
        super.updateGroup(entity, source);
        if (null != source.getInputRecordObject()) {
            Record inputRecord = new Record();
            inputRecord.setRecordGroup(entity.getQueryGroup());

            recordService.evict(source.getInputRecordObject());
            recordService.updateGroup(inputRecord, source.getInputRecordObject());
        }
        if (null != source.getOutputRecordObject()) {
            Record outputRecord = new Record();
            outputRecord.setRecordGroup(entity.getQueryGroup());

            recordService.evict(source.getOutputRecordObject());
            recordService.updateGroup(outputRecord, source.getOutputRecordObject());
        }
    }

    public List<Query> referencingRecord(String recordId) {
        return ((QueryRepository) repository).referencingRecord(recordId);
    }

    /**
     * Keys records by id, with slot 0 for the entity's object and slot 1 for the source's.
     * Example: entity input A and output B, source input A and output C, gives A update, B insert
     * and C delete. Output is stored before input, so when both ids match, the input object ends
     * up in slot 0.
     */
    private Collection<Collection<Record[]>> findRecord(Query entity, Query source) throws Exception {
        Map<String, Record[]> recordMap = new HashMap<>();

        if (null != entity) {
            if (null != entity.getOutputRecordObject()) {
                recordMap.put(entity.getOutputRecordId(), new Record[]{entity.getOutputRecordObject(), null});
            }

            if (null != entity.getInputRecordObject()) {
                recordMap.put(entity.getInputRecordId(), new Record[]{entity.getInputRecordObject(), null});
            }
        }

        if (null != source) {
            if (null != source.getOutputRecordObject()) {
                Record[] records = recordMap.get(source.getOutputRecordId());
                if (null == records)
                    recordMap.put(source.getOutputRecordId(), records = new Record[2]);
                records[1] = source.getOutputRecordObject();
            }

            if (null != source.getInputRecordObject()) {
                Record[] records = recordMap.get(source.getInputRecordId());
                if (null == records)
                    recordMap.put(source.getInputRecordId(), records = new Record[2]);
                records[1] = source.getInputRecordObject();
            }
        } else {
            // With no source, old versions are loaded by id and evicted after loading; an id that
            // get cannot find leaves slot 1 null, so that record is inserted.
            for (Map.Entry<String, Record[]> record : recordMap.entrySet()) {
                Record fetch = recordService.get(record.getKey());
                if (null != fetch)
                    recordService.evict(fetch);
                record.getValue()[1] = fetch;
            }
        }

        LinkedList<Record[]> delete = new LinkedList<>();
        LinkedList<Record[]> insert = new LinkedList<>();
        LinkedList<Record[]> update = new LinkedList<>();

        // Rule: no new object means delete, no old object means insert, and both means update.
        for (Record[] value : recordMap.values()) {
            if (null == value[0]) {
                delete.add(value);
                continue;
            }

            if (null == value[1])
                insert.add(value);
            else
                update.add(value);
        }

        // Callers take these lists with it.next() in this fixed order, so adding or reordering
        // lists breaks every caller.
        Collection<Collection<Record[]>> ret = new ArrayList<>(3);
        ret.add(delete);
        ret.add(insert);
        ret.add(update);

        return ret;
    }

    private Collection<Record> saveRecord(Query entity, Query source) throws Exception {
        Iterator<Collection<Record[]>> it = findRecord(entity, source).iterator();
        List<Record> ret = new LinkedList<>();

        /* delete */
        for (Record[] record : it.next()) {
            record[1].setEmbedded(true);
            ret.add(record[1]);
        }

        /* insert */
        for (Record[] record : it.next()) {
            record[0].setEmbedded(true);
            // An insert is re-checked by id, so a record already stored under that id but not held
            // by the source is updated rather than inserted twice.
            Record orgRecord = recordService.get(record[0].getRecordId());
            if (null == orgRecord)
                recordService.insert(record[0]);
            else {
                recordService.evict(orgRecord);
                recordService.update(record[0], orgRecord);
            }
        }

        /* update */
        for (Record[] record : it.next()) {
            // The old object is evicted before the update, matching the order used for the query
            // in update.
            record[0].setEmbedded(true);
            recordService.evict(record[1]);
            recordService.update(record[0], record[1]);
        }

        return ret;
    }

    /**
     * Tries each target instance in turn and returns after the first success; only the last
     * failure is thrown. With no target instances, pre stays null, and throw null raises a
     * NullPointerException.
     */
    public Query analyzeRequest(Query entity) throws Throwable {
        Throwable pre = null;
        for (String instance : metaMBeanProxy.getTargetInstances()) {
            try {
                entity.setParameterFields(
                        metaMBeanProxy.getJmxProxyFactory().getMBeanProxy(
                                instance, metaMBeanProxy.getMbeanName(), QueryMBean.class).analyzeRequest(entity));

                return entity;
            } catch (Throwable e) {
                pre = e;
            }
        }
        throw pre;
    }

    /**
     * Same fallback over instances as analyzeRequest; the analysis result is also stored as the
     * entity's parameter fields.
     */
    public Query analyzeResult(Query entity) throws Throwable {
        Throwable pre = null;
        for (String instance : metaMBeanProxy.getTargetInstances()) {
            try {
                entity.setParameterFields(
                        metaMBeanProxy.getJmxProxyFactory().getMBeanProxy(
                                instance, metaMBeanProxy.getMbeanName(), QueryMBean.class).analyzeResult(entity));

                return entity;
            } catch (Throwable e) {
                pre = e;
            }
        }
        throw pre;
    }

    /**
     * Same fallback over instances; here the instance's output is stored as the entity's sample
     * result instead of its parameter fields.
     */
    public Query sampleResult(Query entity) throws Throwable {
        Throwable pre = null;
        for (String instance : metaMBeanProxy.getTargetInstances()) {
            try {
                entity.setSampleResult(
                        metaMBeanProxy.getJmxProxyFactory().getMBeanProxy(
                                instance, metaMBeanProxy.getMbeanName(), QueryMBean.class).sampleResult(entity));

                return entity;
            } catch (Throwable e) {
                pre = e;
            }
        }
        throw pre;
    }

    private void runRecordDelete(Collection<Record> subRecords) {
        DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();

        for (Record record : subRecords) {
            try {
                // Each record gets its own transaction from the meta manager, so one failed
                // deletion does not undo the others.
                TransactionStatus transactionStatus = hibernateTransactionManager.getTransaction(transactionDefinition);
                try {
                    recordService.delete(record);
                    hibernateTransactionManager.commit(transactionStatus);
                } catch (DataIntegrityViolationException e) {
                    // An integrity violation is logged only at debug level and that record is left
                    // in place; other failures are logged as errors.
                    if (logger.isDebugEnabled())
                        logger.debug(record.getRecordId() + ": " + e.getMessage());
                } catch (Throwable e) {
                    if (logger.isErrorEnabled())
                        logger.error(record.getRecordId() + ": " + e.getMessage(), e);
                } finally {
                    // Rolls back whenever commit was not reached, so no transaction stays open
                    // after a failure.
                    if (!transactionStatus.isCompleted()) hibernateTransactionManager.rollback(transactionStatus);
                }
            } catch (Throwable e) {
                // The outer catch covers failures in getTransaction or rollback, so the loop still
                // moves on to the remaining records.
                if (logger.isErrorEnabled())
                    logger.error(record.getRecordId() + ": " + e.getMessage(), e);
            }
        }
    }
}
