package com.quaredex.igate.message;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.igate.repository.meta.MappingDetail;
import com.quaredex.igate.repository.meta.MappingRule;
import com.quaredex.igate.repository.meta.Service;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * MessageBuilder process driver interface
 *
 */
public interface IMessageBuilder {

	/** Empty common record */
	public static final String EMPTY_RECORD = "EFD_INDIVIDUAL";
	
	/**
	 * Mapping a request header by interface record
	 * @param intfHeader Interface source header
	 * @param recordRules Record mapping rules
	 * @param systemInterface Interface
	 * @param service Service
	 * @param log Log
	 * @return Mapped record
	 * @throws IGateException
	 */
	public Record mappingRequestHeader(final Record intfHeader, final Record[] recordRules, final Interface systemInterface, final Service service, final Log log) throws IGateException;

	/**
	 * Mapping a request header by service record
	 * @param header Service source header
	 * @param recordRules Record mapping rules
	 * @param sourceService Source service
	 * @param service Target service
	 * @param log Log
	 * @return Mapped record
	 * @throws IGateException
	 */
	public Record mappingRequestHeader(final Record header, final Record[] recordRules, final Service sourceService, final Service service, final Log log) throws IGateException;

	/**
	 * Mapping a response header by interface record
	 * @param intfHeader Interface source header
	 * @param recordRules Record mapping rules
	 * @param systemInterface Interface
	 * @param service Service
	 * @param log Log
	 * @return Mapped record
	 * @throws IGateException
	 */
	public Record mappingResponseHeader(final Record intfHeader, final Record[] recordRules, final Interface systemInterface, final Service service, final Log log) throws IGateException;

	/**
	 * Mapping a response header by service record
	 * @param header Service source header
	 * @param recordRules Record mapping rules
	 * @param service Service
	 * @param log Log
	 * @return Mapped record
	 * @throws IGateException
	 */
	public Record mappingResponseHeader(final Record header, final Record[] recordRules, final Service service, final Log log) throws IGateException;

	/**
	 * Mapping a reply header
	 * @param header Service header
	 * @param recordRules Record mapping rules
	 * @param service Service
	 * @param log Log
	 * @return Mapped record
	 * @throws IGateException
	 */
	public Record mappingReplyHeader(final Record header, final Record[] recordRules, final Service service, final Log log) throws IGateException;

	/**
	 * Create & mapping a create header
	 * @param intfHeader Interface header
	 * @param service Service
	 * @param log Log
	 * @return Mapped Create record
	 * @throws IGateException
	 */
	public Record mappingCreateHeader(final Record intfHeader, final Service service, final Log log) throws IGateException;

	/**
	 * Create Interface request header
	 * @param converter Converter
	 * @param systemInterface Interface
	 * @param log Log
	 * @return Record
	 * @throws IGateException
	 */
	public Record createInterfaceRequestHeader(final MessageConverter converter, final Interface systemInterface, final Log log) throws IGateException;

	/**
	 * Create Interface request individual
	 * @param record Individual record
	 * @param converter Converter
	 * @param systemInterface Interface
	 * @param log Log
	 * @return Plus added individual record 
	 * @throws IGateException
	 */
	public Record addInterfaceRequestIndividual(Record record, MessageConverter converter, final Interface systemInterface, final Log log) throws IGateException;

	/**
	 * Get real interface request individual record ID
	 * @param converter Converter
	 * @param systemInterface Interface
	 * @return Id
	 * @throws IGateException
	 */
	public String getInterfaceRequestRecordId(MessageConverter converter, Interface systemInterface) throws IGateException;

	/**
	 * Create Interface response header
	 * @param converter Converter
	 * @param recordRules Record mapping rules
	 * @param systemInterface Interface
	 * @param log Log
	 * @return Record
	 * @throws IGateException
	 */
	public Record createInterfaceResponseHeader(final MessageConverter converter, final Record[] recordRules, final Interface systemInterface, final Log log) throws IGateException;

	/**
	 * Create Interface multi-response record
	 * @param record Record
	 * @param converter Converter
	 * @param systemInterface Interface
	 * @param service Service
	 * @param index Index
	 * @param indivId Individual ID
	 * @param log Log
	 * @return Record
	 * @throws IGateException
	 */
	public Record addInterfaceResponseIndividual(Record record, MessageConverter converter, final Interface systemInterface, final Service service, int index, String indivId, Log log) throws IGateException;

	/**
	 * Get real interface response individual record ID
	 * @param converter Converter
	 * @param systemInterface Interface
	 * @param service Service
	 * @param indivId Individual ID
	 * @return Id
	 * @throws IGateException
	 */
	public String getInterfaceResponseRecordId(MessageConverter converter, final Interface systemInterface, final Service service, final String indivId) throws IGateException;

	/**
	 * Get Interface Response Individual
	 * @param intfHeader Interface header
	 * @param converter Converter
	 * @param systemInterface Interface
	 * @param service Service
	 * @param index Index
	 * @param recordId Record ID
	 * @return Individual
	 * @throws IGateException
	 */
	public Individual getInterfaceResponseIndividual(Record intfHeader, MessageConverter converter, final Interface systemInterface, final Service service, final int index, final String recordId) throws IGateException;

	/**
	 * Interface response copy
	 * @param intfHeader Interface header
	 * @param intfIndividual Interface reponse individual
	 * @param srcHeaders Source headers
	 * @param srcIndividuals Source individuals
	 * @param systemInterface Interface
	 * @param service Service
	 * @param index Index
	 * @param recordId Target record ID
	 * @param log Log
	 * @throws IGateException
	 */
	public void copyInterfaceResponse(final Record intfHeader, final Individual intfIndividual, final Record[] srcHeaders, final Individual[] srcIndividuals, final Interface systemInterface, final Service service, final int index, final String recordId, Log log) throws IGateException;

	/**
	 * Interface response mapping by mapping rule
	 * @param intfHeader Interface header
	 * @param intfIndividual Interface reponse individual
	 * @param srcHeaders Source headers
	 * @param srcIndividuals Source individuals
	 * @param mappingRule Mapping rule
	 * @param systemInterface Interface
	 * @param service Service
	 * @param index Index
	 * @param recordId Target record ID
	 * @param log Log
	 * @return boolean Is received
	 * @throws IGateException
	 */
	public boolean mappingInterfaceResponse(final Record intfHeader, final Individual intfIndividual, final Record[] srcHeaders, final Individual[] srcIndividuals, final MappingRule mappingRule, final Interface systemInterface, final Service service, final int index, final String recordId, Log log) throws IGateException;
	
	/**
	 * Create Service Multi-Request Header
	 * @param converter Converter
	 * @param headerRules Header mapping rules
	 * @param service Service
	 * @param log Log
	 * @return Record
	 * @throws IGateException
	 */
	public Record createServiceRequestHeader(final MessageConverter converter, final Record[] headerRules, final Service service, final Log log) throws IGateException;

	/**
	 * Create Service Request Individual
	 * @param record Record
	 * @param converter Converter
	 * @param service Service
	 * @param log Log
	 * @return Plus added individual record 
	 * @throws IGateException
	 */
	public Record addServiceRequestIndividual(Record record, MessageConverter converter, Service service, Log log) throws IGateException;

	/**
	 * Get Service Request Individual
	 * @param intfHeader Interface header
	 * @param converter Converter
	 * @param service Service
	 * @return Individual
	 * @throws IGateException
	 */
	public Individual getServiceRequestIndividual(Record intfHeader, MessageConverter converter, Service service) throws IGateException;

	/**
	 * Service request copy
	 * @param record Service record
	 * @param individual Individual
	 * @param headerRules Header mapping rules
	 * @param individualRules Individual rules
	 * @param systemInterface Interface
	 * @param service Service
	 * @param log Log
	 * @throws IGateException
	 */
	public void copyServiceRequest(final Record record, final Individual individual, final Record[] headerRules, final Individual[] individualRules, final Interface systemInterface, final Service service, final Log log) throws IGateException;
	
	/**
	 * Service request mapping by interface
	 * @param record Service record
	 * @param recordIndividual Record individual
	 * @param headerRules Header mapping rules
	 * @param individualRules Individual rules
	 * @param recordId Target record ID
	 * @param systemInterface Interface
	 * @param service Service
	 * @param log Log
	 * @throws IGateException
	 */
	public void mappingServiceRequest(final Record record, final Individual recordIndividual, final Record[] headerRules, final Individual[] individualRules, final String recordId, final Interface systemInterface, final Service service, final Log log) throws IGateException;

	/**
	 * Service request mapping by service
	 * @param record Service record
	 * @param recordIndividual Record individual
	 * @param headerRules Header mapping rules
	 * @param recordId Target record ID
	 * @param service Service
	 * @param targetService Target service
	 * @param log Log
	 * @throws IGateException
	 */
	public void mappingServiceRequest(final Record record, final Individual recordIndividual, final Record[] headerRules, final String recordId, final Service service, final Service targetService, final Log log) throws IGateException;
	
	/**
	 * Create Service response header
	 * @param converter Converter
	 * @param service Service
	 * @param log Log
	 * @return Record
	 * @throws IGateException
	 */
	public Record createServiceResponseHeader(final MessageConverter converter, final Service service, final Log log) throws IGateException;

	/**
	 * Create service multi-response record
	 * @param record Parent record
	 * @param converter Converter
	 * @param service Service
	 * @param index Index
	 * @param forms Forms
	 * @param log Log
	 * @return Record
	 * @throws IGateException
	 */
	public Record addServiceResponseIndividual(final Record record, final MessageConverter converter, final Service service, final int index, final List<String> forms, final Log log) throws IGateException;

	/**
	 * Get service response individual
	 * @param intfHeader Interface header
	 * @param converter Converter
	 * @param service Service
	 * @param forms Forms
	 * @return Individual
	 * @throws IGateException
	 */
	public Individual getServiceResponseIndividual(Record intfHeader, MessageConverter converter, Service service, List<String> forms) throws IGateException;

	/**
	 * Service response mapping
	 * @param serviceHeader Service header
	 * @param serviceIndividual Response individual
	 * @param headerRules Header mapping rules
	 * @param recordId Target record ID
	 * @param service Service
	 * @param log Log
	 * @throws IGateException
	 */
	public void mappingServiceResponse(final Record serviceHeader, final Individual serviceIndividual, final Record[] headerRules, final String recordId, final Service service, final Log log) throws IGateException;

	/**
	 * Find Interface
	 * @param converter Converter
	 * @param intfLayout Interface layout
	 * @param serviceRequest Service request
	 * @return Interface
	 * @throws IGateException
	 */
	public Interface findInterface(MessageConverter converter, Interface intfLayout, Service serviceRequest) throws IGateException;

	/**
	 * Find interface mapping details
	 * @param record Interface
	 * @param mapping Interface request mapping
	 * @param targetRecordId Target record ID
	 * @return Interface mapping details
	 * @throws IGateException
	 */
	public List<MappingDetail> findMappingDetails(Interface record, Mapping mapping, String targetRecordId) throws IGateException;
}
