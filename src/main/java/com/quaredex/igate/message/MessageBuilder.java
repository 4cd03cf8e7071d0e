/*
 * Builds message records and maps values into them for the interface side and the service side of
 * an exchange. The header methods look up an OnlineHeaderMappingPolicy keyed by a pair of adapter
 * ids, pick its request, response, reply or create mapping id, and run it through MappingEngine
 * into the target record from the root. The create...Header methods return a record from the
 * adapter's request or response structure, or null when the adapter has none. The add...Individual
 * methods then either build a new 'v' record whose single individual is "\\" (when given null) or
 * add a named individual to the existing record. The get...Individual, copy... and mapping...
 * methods locate those individuals again by the same id rules and read or write within their
 * paths.
 */
package com.quaredex.igate.message;

import com.quaredex.igate.context.Meta;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.MappingEngine;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.igate.repository.meta.MappingDetail;
import com.quaredex.igate.repository.meta.MappingDetailPK;
import com.quaredex.igate.repository.meta.MappingRule;
import com.quaredex.igate.repository.meta.OnlineHeaderMappingPolicy;
import com.quaredex.igate.repository.meta.OnlineHeaderMappingPolicyPK;
import com.quaredex.igate.repository.meta.Service;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.CollectionUtils;

public class MessageBuilder implements IMessageBuilder {

	/**
	 * Keyed by a pair of adapter ids; each header method reads one policy from here and uses only
	 * the mapping id for its direction.
	 */
	@Autowired
	@Qualifier("onlineHeaderMappingPolicy")
	protected Meta<OnlineHeaderMappingPolicyPK, OnlineHeaderMappingPolicy> onlineHeaderMappingPolicyManager;

	@Autowired
	@Qualifier("mapping")
	public Meta<String, Mapping> mappingManager;

	@Autowired
	@Qualifier("mappingRule")
	public Meta<MappingDetailPK, MappingRule> mappingRuleManager;

	@Autowired
	@Qualifier("service")
	protected Meta<String, Service> serviceManager;

	@Autowired
	@Qualifier("interface")
	public Meta<String, com.quaredex.igate.repository.meta.Interface> interfaceManager;

	@Override
	public Record mappingRequestHeader(Record target, Record[] sources, com.quaredex.igate.repository.meta.Interface interfaceMeta, Service serviceMeta, Log log)
			throws IGateException {
		// The first key part is the first source record's adapter, or the interface's adapter when
		// there are no sources; the second is the service's adapter.
		OnlineHeaderMappingPolicyPK onlineHeaderMappingPolicyPK = new OnlineHeaderMappingPolicyPK(sources.length > 0 ? ((RecordImpl) sources[0]).getAdapterId() : interfaceMeta.getAdapterId(), serviceMeta.getAdapterId());
		OnlineHeaderMappingPolicy onlineHeaderMappingPolicy = onlineHeaderMappingPolicyManager.get(onlineHeaderMappingPolicyPK);
		// A policy without a request mapping id fails with EGCM0080, naming the key and
		// "RequestMapping".
		if (null == onlineHeaderMappingPolicy.getRequestMappingId()) {
			throw new IGateException("EGCM0080", "[EGCM0080] The mapping {1} is not exist on the {0}.", new Object[] { onlineHeaderMappingPolicyPK, "RequestMapping" });
		}
		// Every source gets an empty prefix, and the target prefix is empty too, so the header
		// mapping resolves all field paths from the record roots.
		String[] sourcePrefix = new String[sources.length];
		for (int index = 0; sourcePrefix.length > index; index++)
			sourcePrefix[index] = "";
		MappingEngine.mapping(onlineHeaderMappingPolicy.getRequestMappingId(), log, target, "", sources, sourcePrefix);
		return target;
	}

	@Override
	public Record mappingRequestHeader(Record target, Record[] sources, Service operationService, Service serviceMeta, Log log)
			throws IGateException {
		// Same flow as the interface overload, but the key pairs the operation service's adapter
		// with the called service's adapter, so no source record is consulted.
		OnlineHeaderMappingPolicyPK onlineHeaderMappingPolicyPK = new OnlineHeaderMappingPolicyPK(operationService.getAdapterId(), serviceMeta.getAdapterId());
		OnlineHeaderMappingPolicy onlineHeaderMappingPolicy = onlineHeaderMappingPolicyManager.get(onlineHeaderMappingPolicyPK);
		if (null == onlineHeaderMappingPolicy.getRequestMappingId()) {
			throw new IGateException("EGCM0080", "[EGCM0080] The mapping {1} is not exist on the {0}.", new Object[] { onlineHeaderMappingPolicyPK, "RequestMapping" });
		}
		String[] sourcePrefix = new String[sources.length];
		for (int index = 0; sourcePrefix.length > index; index++)
			sourcePrefix[index] = "";
		MappingEngine.mapping(onlineHeaderMappingPolicy.getRequestMappingId(), log, target, "", sources, sourcePrefix);
		return target;
	}

	@Override
	public Record mappingResponseHeader(Record target, Record[] sources, com.quaredex.igate.repository.meta.Interface interfaceMeta, Service serviceMeta, Log log)
			throws IGateException {
		// The key takes the target record's adapter first and the service's adapter second. In the
		// interface case this keeps the interface side first, the same order as the request key,
		// while the response mapping id is read instead.
		OnlineHeaderMappingPolicyPK onlineHeaderMappingPolicyPK = new OnlineHeaderMappingPolicyPK(((RecordImpl) target).getAdapterId(), serviceMeta.getAdapterId());
		OnlineHeaderMappingPolicy onlineHeaderMappingPolicy = onlineHeaderMappingPolicyManager.get(onlineHeaderMappingPolicyPK);
		if (null == onlineHeaderMappingPolicy.getResponseMappingId()) {
			throw new IGateException("EGCM0080", "[EGCM0080] The mapping {1} is not exist on the {0}.", new Object[] { onlineHeaderMappingPolicyPK, "ResponseMapping" });
		}
		String[] sourcePrefix = new String[sources.length];
		for (int index = 0; sourcePrefix.length > index; index++)
			sourcePrefix[index] = "";
		MappingEngine.mapping(onlineHeaderMappingPolicy.getResponseMappingId(), log, target, "", sources, sourcePrefix);
		return target;
	}

	@Override
	public Record mappingResponseHeader(Record target, Record[] sources, Service serviceMeta, Log log) throws IGateException {
		// Expects at least one source, since the second key part is read from sources[0]; the
		// first part is the given service's adapter.
		OnlineHeaderMappingPolicyPK onlineHeaderMappingPolicyPK = new OnlineHeaderMappingPolicyPK(serviceMeta.getAdapterId(), ((RecordImpl) sources[0]).getAdapterId());
		OnlineHeaderMappingPolicy onlineHeaderMappingPolicy = onlineHeaderMappingPolicyManager.get(onlineHeaderMappingPolicyPK);
		if (null == onlineHeaderMappingPolicy.getResponseMappingId()) {
			throw new IGateException("EGCM0080", "[EGCM0080] The mapping {1} is not exist on the {0}.", new Object[] { onlineHeaderMappingPolicyPK, "ResponseMapping" });
		}
		String[] sourcePrefix = new String[sources.length];
		for (int index = 0; sourcePrefix.length > index; index++)
			sourcePrefix[index] = "";
		MappingEngine.mapping(onlineHeaderMappingPolicy.getResponseMappingId(), log, target, "", sources, sourcePrefix);
		return target;
	}

	@Override
	public Record mappingReplyHeader(Record target, Record[] sources, Service serviceMeta, Log log) throws IGateException {
		// Uses the same key as the service-only mappingResponseHeader but the reply mapping id, so
		// a policy can define reply and response headers independently.
		OnlineHeaderMappingPolicyPK onlineHeaderMappingPolicyPK = new OnlineHeaderMappingPolicyPK(serviceMeta.getAdapterId(), ((RecordImpl) sources[0]).getAdapterId());
		OnlineHeaderMappingPolicy onlineHeaderMappingPolicy = onlineHeaderMappingPolicyManager.get(onlineHeaderMappingPolicyPK);
		if (null == onlineHeaderMappingPolicy.getReplyMappingId()) {
			throw new IGateException("EGCM0080", "[EGCM0080] The mapping {1} is not exist on the {0}.", new Object[] { onlineHeaderMappingPolicyPK, "ReplyMapping" });
		}
		String[] sourcePrefix = new String[sources.length];
		for (int index = 0; sourcePrefix.length > index; index++)
			sourcePrefix[index] = "";
		MappingEngine.mapping(onlineHeaderMappingPolicy.getReplyMappingId(), log, target, "", sources, sourcePrefix);
		return target;
	}

	@Override
	public Record mappingCreateHeader(Record target, Service serviceMeta, Log log) throws IGateException {
		// Both key parts are the service's own adapter. The create mapping runs with no source
		// records and no prefixes, so it can only fill the target from the rules themselves.
		OnlineHeaderMappingPolicyPK onlineHeaderMappingPolicyPK = new OnlineHeaderMappingPolicyPK(serviceMeta.getAdapterId(), serviceMeta.getAdapterId());
		OnlineHeaderMappingPolicy onlineHeaderMappingPolicy = onlineHeaderMappingPolicyManager.get(onlineHeaderMappingPolicyPK);
		if (null == onlineHeaderMappingPolicy.getCreateMappingId()) {
			throw new IGateException("EGCM0080", "[EGCM0080] The mapping {1} is not exist on the {0}.", new Object[] { onlineHeaderMappingPolicyPK, "CreateMapping" });
		}
		MappingEngine.mapping(onlineHeaderMappingPolicy.getCreateMappingId(), log, target, "", new Record[0], new String[0]);
		return target;
	}

	@Override
	public Record createInterfaceRequestHeader(MessageConverter messageConverter, com.quaredex.igate.repository.meta.Interface interfaceMeta, Log log)
			throws IGateException {
		// A null header here leads addInterfaceRequestIndividual to build a standalone 'v' record
		// instead of adding an individual to a header.
		String requestStructure = messageConverter.getAdapter().getRequestStructure();
		if (null != requestStructure) {
			return messageConverter.createRecord(requestStructure, 'R');
		}
		return null;
	}

	@Override
	public Record addInterfaceRequestIndividual(Record record, MessageConverter messageConverter,
			com.quaredex.igate.repository.meta.Interface interfaceMeta, Log log) throws IGateException {
		// Resolved before branching, so an interface with no request record fails with EGCM0074
		// even when a header record exists.
		String requestIndividualRecord = getInterfaceRequestRecordId(messageConverter, interfaceMeta);
		// With no header, the whole record is the individual ("\\" at the root). Otherwise the
		// individual is added under the interface id.
		if (null == record) {
			record = createIndividualRecord(messageConverter, requestIndividualRecord, null, null, log);
		} else {
			addIndividualRecord((RecordImpl) record, getIndividualId(messageConverter, interfaceMeta), requestIndividualRecord,
					null, null, log);
		}
		return record;
	}

	@Override
	public String getInterfaceRequestRecordId(MessageConverter messageConverter,
			com.quaredex.igate.repository.meta.Interface interfaceMeta) throws IGateException {

		// Precedence: the interface's own request record id first, then the request record of the
		// service behind the first interface service entry only; if neither exists, EGCM0074 is
		// raised.
		if (null != interfaceMeta.getRequestRecordId()) {
			return interfaceMeta.getRequestRecordId();
		}

		if (!CollectionUtils.isEmpty(interfaceMeta.getInterfaceServices())) {
			Service interfaceServiceMeta = this.serviceManager.get(((InterfaceService) interfaceMeta.getInterfaceServices().get(0)).getPk().getServiceId());
			return interfaceServiceMeta.getRequestRecordId();
		}

		throw new IGateException(
				"EGCM0074", 
				"[EGCM0074] There is no request record on the interface {0}",
				new Object[] {
						interfaceMeta.getInterfaceId()
				});
	}

	@Override
	public Record createInterfaceResponseHeader(MessageConverter messageConverter, Record[] sources,
			com.quaredex.igate.repository.meta.Interface interfaceMeta, Log log) throws IGateException {
		String responseStructure = messageConverter.getAdapter().getResponseStructure();
		return null == responseStructure ? null : messageConverter.createRecord(responseStructure, 'R');
	}

	@Override
	public Record addInterfaceResponseIndividual(Record record, MessageConverter messageConverter,
			com.quaredex.igate.repository.meta.Interface interfaceMeta, Service service, int serviceIndex,
			String targetFormId, Log log) throws IGateException {
		// findInterface raises EGCM0075 when the interface has no entry for the service, before
		// any record id is resolved.
		String responseIndividualRecord = getInterfaceResponseRecordId(messageConverter,
				findInterface(messageConverter, interfaceMeta, service), service, targetFormId);
		if (null == record) {
			// A single target form is wrapped as a one-element list, and a null form is stored as
			// null.
			record = createIndividualRecord(messageConverter, responseIndividualRecord, service.getServiceId(),
					null != targetFormId ? Collections.singletonList(targetFormId) : null, log);
		} else {
			addIndividualRecord((RecordImpl) record, getIndividualId(messageConverter, service, serviceIndex, targetFormId),
					responseIndividualRecord, service.getServiceId(),
					null != targetFormId ? Collections.singletonList(targetFormId) : null, log);
		}
		return record;
	}

	@Override
	public String getInterfaceResponseRecordId(MessageConverter messageConverter,
			com.quaredex.igate.repository.meta.Interface interfaceMeta, Service service, String targetFormId)
			throws IGateException {
		// When the interface service has a response mapping, the record id comes from the mapping
		// rule of the first mapping detail for targetForm. Without one, the service's own response
		// record id is used.
		InterfaceService interfaceService = interfaceMeta.getInterfaceService(service.getServiceId());
		if (null != interfaceService.getResponseMappingId()) {
			Mapping mapping = mappingManager.get(interfaceService.getResponseMappingId());
			List<MappingDetail> mappingDetailList = findMappingDetails(interfaceMeta, mapping, targetFormId);
			// Only the first detail matters. With two details for the form, the record id of the
			// first rule wins.
			return mappingRuleManager.get(mappingDetailList.get(0).getPk()).getRecordId();
		}
		return service.getResponseRecordId();
	}

	@Override
	public Individual getInterfaceResponseIndividual(Record record, MessageConverter messageConverter,
			com.quaredex.igate.repository.meta.Interface interfaceMeta, Service service, int serviceIndex,
			String targetFormId) throws IGateException {
		// A 'v' record built by createIndividualRecord holds one individual "\\". Otherwise the id
		// must match the one addInterfaceResponseIndividual built from the same service, index and
		// form.
		return ((RecordImpl) record).getIndividualById(
				'v' == record.getType() ? "\\"
						: getIndividualId(messageConverter, service, serviceIndex, targetFormId));
	}

	@Override
	public void copyInterfaceResponse(Record target, Individual targetIndividual, Record[] sources,
			Individual[] sourceIndividuals, com.quaredex.igate.repository.meta.Interface interfaceMeta, Service service,
			int serviceIndex, String targetFormId, Log log) throws IGateException {
		// Copies the single field found at the first source individual's path into the target
		// individual's path. Any further sources or individuals are ignored.
		target.getField(targetIndividual.individualPath)
				.setValue(sources[0].getField(sourceIndividuals[0].individualPath));
	}

	@Override
	public boolean mappingInterfaceResponse(Record target, Individual targetIndividual, Record[] sources,
			Individual[] sourceIndividuals, MappingRule mappingRule,
			com.quaredex.igate.repository.meta.Interface interfaceMeta, Service service, int serviceIndex,
			String targetFormId, Log log) throws IGateException {
		// Only the first source is prefixed with its individual path; the remaining prefixes stay
		// null. The result is MappingEngine's boolean, returned unchanged.
		String[] sourcePrefix = new String[sources.length];
		sourcePrefix[0] = sourceIndividuals[0].individualPath;
		return MappingEngine.mapping(mappingRule, log, target, targetIndividual.individualPath, sources, sourcePrefix);
	}

	@Override
	public Record createServiceRequestHeader(MessageConverter messageConverter, Record[] sources, Service service,
			Log log) throws IGateException {
		String requestStructure = messageConverter.getAdapter().getRequestStructure();
		return null == requestStructure ? null : messageConverter.createRecord(requestStructure, 'R');
	}

	@Override
	public Record addServiceRequestIndividual(Record record, MessageConverter messageConverter, Service service,
			Log log) throws IGateException {
		String requestIndividualRecord = service.getRequestRecordId();
		if (null == record) {
			record = createIndividualRecord(messageConverter, requestIndividualRecord, null, null, log);
		} else {
			// Index -1 and a null form make the individual id the bare service id, which is the
			// same id getServiceRequestIndividual looks up.
			addIndividualRecord((RecordImpl) record, getIndividualId(messageConverter, service, -1, null),
					requestIndividualRecord, null, null, log);
		}
		return record;
	}

	@Override
	public Individual getServiceRequestIndividual(Record record, MessageConverter messageConverter, Service service)
			throws IGateException {
		return ((RecordImpl) record).getIndividualById('v' == record.getType()
				? "\\" : getIndividualId(messageConverter, service, -1, null));
	}

	@Override
	public void copyServiceRequest(Record target, Individual targetIndividual, Record[] sources,
			Individual[] sourceIndividuals, com.quaredex.igate.repository.meta.Interface interfaceMeta, Service service,
			Log log) throws IGateException {
		target.getField(targetIndividual.individualPath)
				.setValue(sources[0].getField(sourceIndividuals[0].individualPath));
	}

	@Override
	public void mappingServiceRequest(Record target, Individual targetIndividual, Record[] sources,
			Individual[] sourceIndividuals, String mappingId, com.quaredex.igate.repository.meta.Interface interfaceMeta,
			Service service, Log log) throws IGateException {
		// When sourceIndividuals is null, every prefix stays null. Otherwise only the first source
		// is prefixed.
		String[] sourcePrefix = new String[sources.length];
		if (null != sourceIndividuals)
			sourcePrefix[0] = sourceIndividuals[0].individualPath;
		MappingEngine.mapping(mappingId, log, target, targetIndividual.individualPath, sources, sourcePrefix);
	}

	@Override
	public void mappingServiceRequest(Record target, Individual targetIndividual, Record[] sources, String mappingId,
			Service operationService, Service service, Log log) throws IGateException {
		// The prefix array is null here, unlike the interface overload, so the sources are not
		// scoped to individual paths.
		MappingEngine.mapping(mappingId, log, target, targetIndividual.individualPath, sources, null);
	}

	@Override
	public Record createServiceResponseHeader(MessageConverter messageConverter, Service service, Log log)
			throws IGateException {
		String responseStructure = messageConverter.getAdapter().getResponseStructure();
		return null == responseStructure ? null : messageConverter.createRecord(responseStructure, 'R');
	}

	@Override
	public Record addServiceResponseIndividual(Record record, MessageConverter messageConverter, Service service,
			int serviceIndex, List<String> targetForms, Log log) throws IGateException {
		String serviceId = service.getServiceId();
		String responseIndividualRecord = service.getResponseRecordId();
		if (null == record) {
			record = createIndividualRecord(messageConverter, responseIndividualRecord, serviceId, targetForms, log);
		} else {
			// The id includes serviceIndex but no target form, while the whole targetForms list is
			// stored on the individual.
			addIndividualRecord((RecordImpl) record, getIndividualId(messageConverter, service, serviceIndex, null),
					responseIndividualRecord, serviceId, targetForms, log);
		}
		return record;
	}

	@Override
	public Individual getServiceResponseIndividual(Record record, MessageConverter messageConverter, Service service,
			List<String> targets) throws IGateException {
		// The lookup id is always the bare service id (index -1, no form), whatever targets holds.
		return ((RecordImpl) record).getIndividualById('v' == record.getType()
				? "\\" : getIndividualId(messageConverter, service, -1, null));
	}

	@Override
	public void mappingServiceResponse(Record target, Individual targetIndividual, Record[] sources, String mappingId,
			Service service, Log log) throws IGateException {
		// Maps into the target individual's path with a null source prefix array.
		MappingEngine.mapping(mappingId, log, target, targetIndividual.individualPath, sources, null);
	}

	@Override
	public com.quaredex.igate.repository.meta.Interface findInterface(MessageConverter messageConverter,
			com.quaredex.igate.repository.meta.Interface interfaceMeta, Service service) throws IGateException {
		// The same interface is returned when it lists the service, so the lookup acts as a check
		// that raises EGCM0075 otherwise.
		if (null != interfaceMeta.getInterfaceService(service.getServiceId()))
			return interfaceMeta;
		throw new IGateException("EGCM0075", "[EGCM0075] There is no response on the interface/service {0}/{1}",
				new Object[] { interfaceMeta.getInterfaceId(), service.getServiceId() });
	}

	@Override
	public List<MappingDetail> findMappingDetails(com.quaredex.igate.repository.meta.Interface interfaceMeta,
			Mapping mapping, String targetForm) throws IGateException {
		// Only a null result from the mapping raises EGCM0081, naming the interface, mapping and
		// form; any non-null list is returned as it is.
		List<MappingDetail> mappingDetailList = mapping.findMappingDetail(targetForm);
		if (null != mappingDetailList)
			return mappingDetailList;
		throw new IGateException("EGCM0081",
				"[EGCM0081] There is no targetForm {2} on the interface/mapping {0}/{1}.",
				new Object[] { interfaceMeta.getInterfaceId(), mapping.getMappingId(), targetForm });
	}

	protected String getIndividualId(MessageConverter messageConverter,
			com.quaredex.igate.repository.meta.Interface interfaceMeta) {
		// The interface id alone serves as the individual id for interface requests.
		return interfaceMeta.getInterfaceId();
	}

	protected String getIndividualId(MessageConverter messageConverter, Service service, int serviceIndex,
			String targetFormId) {
		// Builds serviceId, then "_"+form when the form is not null, then "_"+index when the index
		// is at least 0. For example "SVC1", "F1", 2 gives "SVC1_F1_2"; "SVC1", null, -1 gives
		// "SVC1"; "SVC1", null, 0 gives "SVC1_0".
		StringBuffer sb = new StringBuffer();
		sb.append(service.getServiceId());
		if (null != targetFormId)
			sb.append('_').append(targetFormId);
		if (0 <= serviceIndex)
			sb.append('_').append(serviceIndex);
		return sb.toString();
	}

	protected RecordImpl createIndividualRecord(MessageConverter messageConverter, String recordId, String serviceId,
			List<String> targetForms, Log log) throws IGateException {
		// The record is created with schema type 'v', and its single individual "\\" has an empty
		// path, so field paths resolve from the record root. The get...Individual methods
		// recognise this case by the 'v' type.
		RecordImpl record = messageConverter.createRecord(recordId, 'v');
		record.addIndividual("\\", "", recordId, serviceId, targetForms);
		return record;
	}

	protected void addIndividualRecord(RecordImpl record, String individualId, String recordId, String serviceId,
			List<String> targetForms, Log log) throws IGateException {
		// The individual id serves as both the id and the path. The record is then told to attach
		// the individual's record id under that id.
		Individual individual = record.addIndividual(individualId, individualId, recordId, serviceId, targetForms);
		record.addIndividualRecord(individual.recordId, individual.individualId);
	}

}
