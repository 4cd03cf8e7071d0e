/*
 * Gathers, into collections the caller supplies, the repository objects that a record, mapping
 * rule or operation refers to, and formalizes each one before adding it. analyzeRecord descends
 * through nested record fields. analyzeMappingRule feeds the target record and every source record
 * into it. The analyzeOperation overloads fetch an operation's referenced activities, operations,
 * queries or services by key. Whether duplicates are kept depends on the collection passed in.
 */
package com.quaredex.igate.imanager.migration;

import com.quaredex.igate.imanager.activity.ActivityService;
import com.quaredex.igate.imanager.operation.OperationService;
import com.quaredex.igate.imanager.query.QueryService;
import com.quaredex.igate.imanager.record.RecordService;
import com.quaredex.igate.imanager.service.ServiceService;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.MappingRule;
import com.quaredex.igate.repository.meta.MappingRuleSource;
import com.quaredex.igate.repository.meta.Operation;
import com.quaredex.igate.repository.meta.Query;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.igate.repository.meta.ReferenceActivity;
import com.quaredex.igate.repository.meta.ReferenceOperation;
import com.quaredex.igate.repository.meta.ReferenceQuery;
import com.quaredex.igate.repository.meta.ReferenceService;
import com.quaredex.igate.repository.meta.Service;

import java.util.Collection;

public class MigrationUtil {

	/**
	 * Only fields of type 'R' carry a nested record. A nested record is added only when its own
	 * type is 'R' or 'H', but the walk continues into it whatever its type. Example: record A
	 * holds sub-record B of another type, and B holds sub-record C of type 'H'; only C is added.
	 * The record passed in is never added itself.
	 */
	public static void analyzeRecord(Collection<Record> refer, Record record,
			RecordService recordService) throws Exception {
		Record recordSub;
		for (Field field : record.getFields()) {
			if ('R' != field.getFieldType()) {
				continue;
			}
			recordSub = field.getRecordObject();
			if (null != recordSub) {
				switch (recordSub.getRecordType()) {
				case 'R':
				case 'H':
					// This formalizes the sub-record before it is added.
					recordService.formalize(recordSub);
					refer.add(recordSub);
					break;
				default:
					break;
				}
				analyzeRecord(refer, recordSub, recordService);
			}
		}
	}

	/**
	 * The target record and then each source record are fetched by id, formalized and added before
	 * their nested records are walked.
	 */
	public static void analyzeMappingRule(Collection<Record> refer,
			MappingRule mappingRule, RecordService recordService)
			throws Exception {
		Record record;
		record = (Record) recordService.get(mappingRule.getRecordId());
		recordService.formalize(record);
		refer.add(record);
		analyzeRecord(refer, record, recordService);
		for (MappingRuleSource mappingRuleSource : mappingRule
				.getMappingRuleSources()) {
			record = (Record) recordService.get(mappingRuleSource.getRecordId());
			recordService.formalize(record);
			refer.add(record);
			analyzeRecord(refer, record, recordService);
		}
	}
	
	/**
	 * The four overloads have Collection parameters that erase to the same type, so Java chooses
	 * among them by the static type of the service argument.
	 */
	public static void analyzeOperation(Collection<Activity> refer,
			Operation operation, ActivityService activityService)
			throws Exception {
		Activity activity;
		for (ReferenceActivity referenceActivity : operation
				.getReferenceActivities()) {
			activity = (Activity) activityService.get(referenceActivity.getPk()
					.getActivityId());
			activityService.formalize(activity);
			refer.add(activity);
		}
	}

	public static void analyzeOperation(Collection<Operation> refer,
			Operation operation, OperationService operationService)
			throws Exception {
		Operation operationLocal;
		for (ReferenceOperation referenceOperation : operation
				.getReferenceOperations()) {
			operationLocal = (Operation) operationService.get(referenceOperation.getPk()
					.getReferenceOperationId());
			operationService.formalize(operationLocal);
			refer.add(operationLocal);
		}
	}

	public static void analyzeOperation(Collection<Query> refer,
			Operation operation, QueryService queryService) throws Exception {
		Query query;
		for (ReferenceQuery referenceQuery : operation
				.getReferenceQueries()) {
			query = (Query) queryService.get(referenceQuery.getPk().getQueryId());
			queryService.formalize(query);
			refer.add(query);
		}
	}

	public static void analyzeOperation(Collection<Service> refer,
			Operation operation, ServiceService serviceService) throws Exception {
		Service service;
		for (ReferenceService referenceService : operation
				.getReferenceServices()) {
			service = (Service) serviceService.get(referenceService.getPk()
					.getServiceId());
			serviceService.formalize(service);
			refer.add(service);
		}
	}
}
