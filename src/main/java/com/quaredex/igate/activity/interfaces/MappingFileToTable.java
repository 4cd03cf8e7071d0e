/*
 * Loads a received file into a table service in batches. execute sets the transaction "SID" for
 * the call and restores it in finally. Each body line is mapped through MappingEngine into a
 * value-object record and added to a ValueArray. When the array grows past the "table.fetch"
 * property, it is passed to the ExecuteBatch activity, and the file offset on the sending-side
 * entry is saved so a later pass resumes there. After EOF a last batch flagged as the end is
 * always sent, and then the entry is deleted.
 */
package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.MappingEngine;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.file.FileConverterWrapper;
import com.quaredex.igate.message.file.IFileConverter;
import com.quaredex.igate.message.valueobject.ValueObjectMessageConverter;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.util.FileUtils;

public class MappingFileToTable extends AbstractActivity {
	protected final TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();
	
	public MappingFileToTable(Activity meta) {
		super(meta);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws Exception {
		AdapterParameter adapterParameter = (AdapterParameter)args[0];
		InterfaceService interfaceService = (InterfaceService)args[1];
		
		Interface interfaceMeta = adapterParameter.getInterface();
		FileRepository receivedFile = (FileRepository)adapterParameter.getRequestData();
		
		// A flush happens when the size exceeds fetchSize, so each intermediate batch holds
		// fetchSize+1 rows; with the default 1000, the first flush comes on row 1001.
		int fetchSize = interfaceMeta.getProperty("table.fetch", 1000);
		
		Service serviceMeta = MessageBeans.SINGLETON.serviceManager.get(interfaceService.getPk().getServiceId());
		Adapter serviceAdatper = MessageBeans.SINGLETON.adapterManager.get(serviceMeta.getAdapterId());
		
		ValueArray valueArray = new ValueArray();
		// True only until the first flush; a file below the threshold sends a single batch with
		// both begin and end set.
		boolean begin = true;
		
		String orgServiceId = transactionContextBean.setValue("SID", serviceMeta.getServiceId());
		try(IFileConverter reader = new FileConverterWrapper(interfaceMeta, receivedFile, logger)) {
			transactionContextBean.setContext("-Activity-GetInterfaceProperty", interfaceMeta);
			transactionContextBean.setContext("-Activity-GetServiceProperty", serviceMeta);
	
			FileRepository makingFile = getSendingFileRepository(receivedFile, serviceMeta);
			reader.setPosition(makingFile.getFileOffset());

			MessageConverter messageConverter = new ValueObjectMessageConverter(serviceAdatper, null);
			for(IFileConverter.LineType lineType; IFileConverter.LineType.EOF != (lineType = reader.parseLine() ); /*nop*/) {
				switch(lineType) {
				case Header: /*nop*/ break;
				case Body:
					// A null target gives each line a freshly built record, so no row data carries
					// over between lines.
					Record record = MessageBeans.SINGLETON.messageBuilder.addServiceRequestIndividual(null, messageConverter, serviceMeta, logger);
					MappingEngine.mapping(interfaceService.getRequestMappingId(), logger, record, "", new Record[] { reader.getFileRecord() }, new String[] { "" });
					messageConverter.composeServiceRequest(serviceMeta, record, logger);
					// getComposeValue must yield a ValueObject here, or the cast throws.
					valueArray.add((ValueObject)messageConverter.getComposeValue());
					
					if(valueArray.size() > fetchSize) {
						executeBatch(adapterParameter, interfaceService, valueArray, begin, false);
						// The offset moves only at a flush, so rows in the unflushed array are
						// read again if the run stops before the final batch.
						makingFile.setFileOffset(reader.getPosition());
						FileUtils.SINGLETON.updateOffset(makingFile);

						begin = false;
						valueArray = new ValueArray();
					}
					break;
				case Trailer: /*nop*/ break;
				default:
					throw new IllegalStateException(lineType.toString()); 
				}
			}
			// The final call is made even with an empty array: with fetch 1000 and 1001 rows, all
			// rows go at the flush and this call sends 0 rows with end set.
			executeBatch(adapterParameter, interfaceService, valueArray, begin, true);
			// Reached only after the final batch succeeds; an exception leaves the entry and its
			// last saved offset in place.
			FileUtils.SINGLETON.deleteFileRepository(makingFile);
		} finally {
			transactionContextBean.setValue("SID", orgServiceId);
		}
		
		return 0;
	}

	protected FileRepository getSendingFileRepository(FileRepository receivedFile, Service service) throws IGateException {
		// Same key layout as the online variant: 'S', the service adapter id and the received
		// file's date, name and sequence.
		FileRepositoryPK fileRepositoryPK = new FileRepositoryPK('S', service.getAdapterId(), receivedFile.getPk().getFileDate(), receivedFile.getPk().getFileName(), receivedFile.getPk().getFileSequence());
		FileRepository sendingFile = FileUtils.SINGLETON.getFileRepository(fileRepositoryPK);

		if(null == sendingFile) {
			sendingFile = new FileRepository();
			sendingFile.setPk(fileRepositoryPK);
			sendingFile.setInterfaceServiceId(service.getServiceId());
			sendingFile.setFileStatus('M');
			FileUtils.SINGLETON.saveFileRepository(sendingFile, false);
		}
		
		return sendingFile;
	}

	protected void executeBatch(AdapterParameter adapterParameter, InterfaceService interfaceService, ValueArray valueArray, boolean begin, boolean end) throws Exception {
		// The copy takes the batch data and flags, so the caller's AdapterParameter keeps its own
		// request data across repeated calls.
		adapterParameter = new AdapterParameter(adapterParameter);
		adapterParameter.setRequestData(valueArray);
		adapterParameter.setTableBegin(begin);
		adapterParameter.setTableEnd(end);
		// ExecuteBatch receives the service id first and the per-batch parameter second.
		MessageBeans.SINGLETON.activityManager.getActivity("ExecuteBatch").execute(interfaceService.getPk().getServiceId(), adapterParameter);
	}
	
}
