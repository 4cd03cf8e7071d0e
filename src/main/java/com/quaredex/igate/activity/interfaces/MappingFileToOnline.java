/*
 * Reads a received file line by line and sends each body line to a service as its own online
 * request. The resume point is kept on a sending-side file entry. execute sets the transaction
 * "SID" to the target service id and restores it in finally. It then seeks to the offset of the
 * entry from getSendingFileRepository and, for each body line, builds and maps a request and calls
 * executeService. After each send it stores the new offset, and it deletes the entry once EOF is
 * reached. executeService picks one of two call paths from the transaction context.
 */
package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Individual;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.message.file.FileConverterWrapper;
import com.quaredex.igate.message.file.IFileConverter;
import com.quaredex.igate.policy.ServicePolicyBean;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.util.FileUtils;
import com.quaredex.imanager.message.MessageLog;

public class MappingFileToOnline extends AbstractActivity {
	protected final TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();
	protected final ServicePolicyBean servicePolicyBean = ServicePolicyBean.getInstance();
	
	public MappingFileToOnline(Activity meta) {
		super(meta);
	}

	@Override
	public boolean isSingleton() {
		// execute keeps all per-call state in locals; the fields only hold getInstance() results.
		return true;
	}

	@Override
	public int execute(Object... args) throws Exception {
		// args[0] must be an AdapterParameter whose request data is a FileRepository, and args[1]
		// must be an InterfaceService; other types fail with ClassCastException.
		AdapterParameter adapterParameter = (AdapterParameter)args[0];
		InterfaceService interfaceService = (InterfaceService)args[1];
		
		Interface interfaceMeta = adapterParameter.getInterface();
		FileRepository receivedFile = (FileRepository)adapterParameter.getRequestData();

		Service serviceMeta = MessageBeans.SINGLETON.serviceManager.get(interfaceService.getPk().getServiceId());
	
		// The value setValue returns is written back in the finally block, so the caller's SID
		// comes back even when reading or sending throws.
		String orgServiceId = transactionContextBean.setValue("SID", serviceMeta.getServiceId());
		// Try-with-resources closes the converter on every exit, including exceptions thrown from
		// the loop.
		try(IFileConverter reader = new FileConverterWrapper(interfaceMeta, receivedFile, logger)) {
			transactionContextBean.setContext("-Activity-GetInterfaceProperty", interfaceMeta);
			transactionContextBean.setContext("-Activity-GetServiceProperty", serviceMeta);
	
			FileRepository makingFile = getSendingFileRepository(receivedFile, serviceMeta);
			// Seeking to the stored offset skips lines already sent and recorded by an earlier
			// pass over the same file.
			reader.setPosition(makingFile.getFileOffset());

			MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter((Adapter)MessageBeans.SINGLETON.adapterManager.get(serviceMeta.getAdapterId()), null);
			// Loops until parseLine reports EOF; Header and Trailer lines are consumed but produce
			// no request.
			for(IFileConverter.LineType lineType; IFileConverter.LineType.EOF != (lineType = reader.parseLine() ); /*nop*/) {
				switch(lineType) {
				case Header: /*nop*/ break;
				case Body:
					Record[] sources = { reader.getFileRecord() };
					// A null header skips header mapping, and null is then passed on as the target
					// to addServiceRequestIndividual.
					Record target = MessageBeans.SINGLETON.messageBuilder.createServiceRequestHeader(messageConverter, sources, serviceMeta, logger);
					if (null != target) {
						MessageBeans.SINGLETON.messageBuilder.mappingCreateHeader(target, serviceMeta, logger);
					}
					target = MessageBeans.SINGLETON.messageBuilder.addServiceRequestIndividual(target, messageConverter, serviceMeta, logger);

					Individual targetIndividual = MessageBeans.SINGLETON.messageBuilder.getServiceRequestIndividual(target, messageConverter, serviceMeta);
					// Only the first individual of the parsed file record is used as the mapping
					// source.
					Individual[] sourceIndividuals = { ((RecordImpl)sources[0]).getIndividuals().iterator().next() };
					MessageBeans.SINGLETON.messageBuilder.mappingServiceRequest(target, targetIndividual, sources, sourceIndividuals, interfaceService.getRequestMappingId(), interfaceMeta, serviceMeta, logger);

					if(logger.isTraceEnabled()) {
						StringBuffer stringBuffer = new StringBuffer(serviceMeta.getServiceId() + " Request");
						((RecordImpl)target).dump(stringBuffer, "\n", false);
						MessageLog.trace(logger, "DGAT0012", "[DGAT0012] mapped result : {0}", new Object[] { stringBuffer.toString() });
					}
					executeService(adapterParameter, interfaceService, serviceMeta, target);
					// The offset is saved only after executeService returns, so if sending throws,
					// a later pass starting from the stored offset reads this line again.
					makingFile.setFileOffset(reader.getPosition());
					FileUtils.SINGLETON.updateOffset(makingFile);
					break;
				case Trailer: /*nop*/ break;
				default:
					// Reached for any line type other than EOF, Header, Body and Trailer.
					throw new IllegalStateException(lineType.toString()); 
				}
			}
			// Reached only when the loop ends at EOF without an exception, so an interrupted file
			// keeps its entry and offset.
			FileUtils.SINGLETON.deleteFileRepository(makingFile);
		} finally {
			transactionContextBean.setValue("SID", orgServiceId);
		}
		
		return 0;
	}

	protected FileRepository getSendingFileRepository(FileRepository receivedFile, Service service) throws IGateException {
		// The key is 'S', the service's adapter id and the received file's date, name and
		// sequence, so the same file and service adapter always find the same entry.
		FileRepositoryPK fileRepositoryPK = new FileRepositoryPK('S', service.getAdapterId(), receivedFile.getPk().getFileDate(), receivedFile.getPk().getFileName(), receivedFile.getPk().getFileSequence());
		FileRepository sendingFile = FileUtils.SINGLETON.getFileRepository(fileRepositoryPK);

		// A missing entry is created with status 'M' and the service id, then saved, so the offset
		// updates in execute have a stored entry to change.
		if(null == sendingFile) {
			sendingFile = new FileRepository();
			sendingFile.setPk(fileRepositoryPK);
			sendingFile.setInterfaceServiceId(service.getServiceId());
			sendingFile.setFileStatus('M');
			FileUtils.SINGLETON.saveFileRepository(sendingFile, false);
		}
		
		return sendingFile;
	}
	
	protected void executeService(AdapterParameter adapterParameter, InterfaceService interfaceService, Service serviceMeta, Record record) throws Exception {
		// The synchronous path calls execute with false and then runs VerifyServiceResponse;
		// otherwise it passes true and skips verification.
		if(transactionContextBean.isSyncReplyInterface()) {
			servicePolicyBean.execute(serviceMeta, false, record);
			MessageBeans.SINGLETON.activityManager.getActivity("VerifyServiceResponse").execute(interfaceService);
		} else {
			servicePolicyBean.execute(serviceMeta, true, record);
		}
	}
}
