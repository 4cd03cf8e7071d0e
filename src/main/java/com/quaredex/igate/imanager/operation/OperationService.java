/*
 * Stores operation definitions and keeps their embedded mappings in step with them. Before saving,
 * the service checks each mapping, parses the operation's XML rule and compiles it into a Java
 * class. It then rebuilds the lists of activities, operations, queries and services that the rule
 * references. Each insert, update or delete compares the new and old mapping sets through
 * findMapping and applies the changes through MappingService. The after-hooks replay the same
 * comparison so that each mapping's change results are merged into the operation's "response"
 * list.
 */
package com.quaredex.igate.imanager.operation;

import com.quaredex.igate.context.IGateInstanceMBean;
import com.quaredex.igate.imanager.CachedPrivilegedMetaService;
import com.quaredex.igate.imanager.mapping.MappingService;
import com.quaredex.igate.message.IValue;
import com.quaredex.igate.repository.meta.IOperationVariable;
import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.igate.repository.meta.Operation;
import com.quaredex.igate.repository.meta.ReferenceActivity;
import com.quaredex.igate.repository.meta.ReferenceActivityPK;
import com.quaredex.igate.repository.meta.ReferenceMapping;
import com.quaredex.igate.repository.meta.ReferenceOperation;
import com.quaredex.igate.repository.meta.ReferenceOperationPK;
import com.quaredex.igate.repository.meta.ReferenceQuery;
import com.quaredex.igate.repository.meta.ReferenceQueryPK;
import com.quaredex.igate.repository.meta.ReferenceService;
import com.quaredex.igate.repository.meta.ReferenceServicePK;
import com.quaredex.igate.rule.operation.ActivityInstance;
import com.quaredex.igate.rule.operation.ActivityParameter;
import com.quaredex.igate.rule.operation.OperationNode;
import com.quaredex.igate.rule.operation.OperationRule;
import com.quaredex.igate.rule.operation.OperationVariable;
import com.quaredex.igate.rule.operation.Parametered;
import com.quaredex.igate.rule.operation.Scope;
import com.quaredex.igate.rule.operation.Script;
import com.quaredex.imanager.repository.InstanceResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.persistence.Index;
import javax.servlet.Servlet;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.MapBindingResult;

@Service
public class OperationService extends CachedPrivilegedMetaService<String, Operation>
{
	/**
	 * Compiler class path, built on first use and then shared by every instance. It is set on each
	 * compiler file manager.
	 */
	private static Collection<File> operationClassPath ; 

	/**
	 * Type names whose values the generated trace method appends directly; any other variable type
	 * is passed through toString first.
	 */
	protected static final Set<String> primitiveType ;
	static
	{
		primitiveType = new HashSet<String>() ;
		primitiveType.add("byte") ; primitiveType.add("short") ; primitiveType.add("int") ;
		primitiveType.add("long") ; primitiveType.add("float") ; primitiveType.add("double") ;
		primitiveType.add("boolean") ;
	}
	
	@Autowired
	protected MappingService mappingService ;

	public OperationService()
	{
		super("operation", 1) ;
	}

	@Autowired
	public void setOperationRepository(OperationRepository operationRepository)
	{
		setRepository(operationRepository) ;
	}
	
	/**
	 * Formalizes every embedded mapping object before the operation itself. A null mapping list is
	 * skipped.
	 */
	@Override
	public void formalize(Operation entity) throws Exception
	{
		if(null != entity.getReferenceMappings())
		{
			for(ReferenceMapping referenceMapping: entity.getReferenceMappings())
			{
				mappingService.formalize(referenceMapping.getMappingObject()); 
			}
		}
		super.formalize(entity);
	}
	
	/**
	 * Runs only when a BindingResult is supplied and the base checks left no errors. Mapping
	 * errors stop compilation, and compile errors stop the rebuild of the reference lists.
	 */
	@Override
	public void unformalize(Operation entity, BindingResult bindingResult, Model model) throws Exception
	{
		super.unformalize(entity, bindingResult, model) ;
		
		if(null != bindingResult && 0 == bindingResult.getErrorCount())
		{
			if(!CollectionUtils.isEmpty(entity.getReferenceMappings()))
			{
				boolean isError = false; 
				String mappingName = "";
				for(ReferenceMapping referenceMapping: entity.getReferenceMappings())
				{
					// Each mapping gets its own throwaway BindingResult, so one mapping's errors
					// do not leak into another's, and only the failing IDs are collected.
					MapBindingResult mapBindingResult = new MapBindingResult(new HashMap<>(), "referenceMappings");
					mappingService.unformalize(referenceMapping.getMappingObject(), mapBindingResult, new ExtendedModelMap()); 
				
					if(0 < mapBindingResult.getErrorCount())
					{
						isError = true;
						// Each failing ID is prefixed with a comma. For example, failures on M1
						// and M3 give ",M1,M3", which substring(1) turns into "M1,M3".
						mappingName += "," + referenceMapping.getPk().getMappingId();
					}
				}
				
				if(isError)
				{
					bindingResult.rejectValue("referenceMappings", "EMGM0011", new String[] {mappingName.substring(1)}, "[EMGM0011] Invalid object at {0}") ;
				}
			}

			// The rule is recompiled only when it has changed, is present, and nothing above
			// rejected the entity.
			if(0 == bindingResult.getErrorCount() && entity.isOperationRuleDirty() && null != entity.getOperationRule())
			{
				// External general and parameter entities and external DTD loading are turned off
				// before the rule XML is parsed.
				SAXReader saxReader = new SAXReader() ;
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false) ;
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false) ;
				saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) ;
				OperationRule operationRule = new OperationRule(entity.getOperationId(), saxReader.read(new ByteArrayInputStream(entity.getOperationRule()))) ;

				compileOperation(entity, operationRule, bindingResult) ;
				
				if(0 == bindingResult.getErrorCount())
				{
					// Sets remove duplicates, so a rule that calls the same activity twice yields
					// one reference row. Every node of these four kinds is cast to
					// ActivityInstance to read its target ID.
					HashSet<ReferenceActivityPK> referenceActivities = new HashSet<ReferenceActivityPK>() ;
					HashSet<ReferenceOperationPK> referenceOperations = new HashSet<ReferenceOperationPK>() ;
					HashSet<ReferenceQueryPK> referenceQueries = new HashSet<ReferenceQueryPK>() ;
					HashSet<ReferenceServicePK> referenceServices = new HashSet<ReferenceServicePK>() ;
					
					for(OperationNode operationNode: operationRule.getAllOperationNodes())
						switch(operationNode.getOperationNodeType())
						{
							case Activity:
								referenceActivities.add(new ReferenceActivityPK(entity.getOperationId(), ((ActivityInstance)operationNode).getId())) ;
								break ;
							case Operation:
								referenceOperations.add(new ReferenceOperationPK(entity.getOperationId(), ((ActivityInstance)operationNode).getId())) ;
								break ;
							case Query:
								referenceQueries.add(new ReferenceQueryPK(entity.getOperationId(), ((ActivityInstance)operationNode).getId())) ;
								break ;
							case Service:
								referenceServices.add(new ReferenceServicePK(entity.getOperationId(), ((ActivityInstance)operationNode).getId())) ;
								break ;
						}
					
					// The four reference lists are replaced outright, not merged, so references
					// dropped from the rule disappear. Each new row points back to this entity.
					entity.setReferenceActivities(new ArrayList<ReferenceActivity>(referenceActivities.size())) ;
					entity.setReferenceOperations(new ArrayList<ReferenceOperation>(referenceOperations.size())) ;
					entity.setReferenceQueries(new ArrayList<ReferenceQuery>(referenceQueries.size())) ;
					entity.setReferenceServices(new ArrayList<ReferenceService>(referenceServices.size())) ;
					
					referenceActivities.forEach(action -> {
						ReferenceActivity referenceActivity = new ReferenceActivity() ;
						referenceActivity.setPk(action) ;
						referenceActivity.setOperation(entity) ;
						entity.getReferenceActivities().add(referenceActivity) ;
					}) ;
					
					referenceOperations.forEach(action -> {
						ReferenceOperation referenceOperation = new ReferenceOperation() ;
						referenceOperation.setPk(action) ;
						referenceOperation.setOperation(entity) ;
						entity.getReferenceOperations().add(referenceOperation) ;
					}) ;
	
					referenceQueries.forEach(action -> {
						ReferenceQuery referenceQuery = new ReferenceQuery() ;
						referenceQuery.setPk(action) ;
						referenceQuery.setOperation(entity) ;
						entity.getReferenceQueries().add(referenceQuery) ;
					}) ;

					referenceServices.forEach(action -> {
						ReferenceService referenceService = new ReferenceService() ;
						referenceService.setPk(action) ;
						referenceService.setOperation(entity) ;
						entity.getReferenceServices().add(referenceService) ;
					}) ;

				}
			}
		}
	}

	/**
	 * After loading, each reference mapping's object is replaced with the mapping fetched through
	 * MappingService by its ID.
	 */
	@Override
	public Operation get(String id)
	{
		Operation operation = super.get(id) ;
		
		if(null != operation)
		{
			for(ReferenceMapping referenceMapping:operation.getReferenceMappings())
			{
				referenceMapping.setMappingObject(this.mappingService.get(referenceMapping.getPk().getMappingId())) ;
			}
		}
		
		return operation ;
	}
	
	@Override
	@Transactional(value = "metaTransaction")
	public void insert(Operation entity) throws Exception
	{
		// A null source means every referenced mapping is saved as an insert or as an update of an
		// existing stored mapping.
		saveMapping(entity, null) ;

		super.insert(entity) ;
	}
	

	@Override
	@Transactional(value = "metaTransaction")
	public Runnable update(Operation entity, Operation source) throws Exception
	{
		// Mappings are saved first. The mappings returned are those the source referenced but the
		// entity no longer does.
		Collection<Mapping> mappings = saveMapping(entity, source) ;

		super.evict(source) ;

		super.update(entity, source) ;
		
		// Delete mappings that are no longer referenced by any operation
		for(Mapping mapping:mappings)
			try
			{
				// A mapping is deleted only when no operation still references it. A failure is
				// logged as a warning and the loop moves on to the next mapping.
				if(referencingMapping(mapping.getMappingId()).size() <= 0)
					mappingService.delete(mapping) ;
			}
			catch(Throwable th)
			{
				if(logger.isWarnEnabled())
					logger.warn(th.getMessage(), th) ;
			}
		// Unlike the base update, no follow-up Runnable is produced.
		return null ;
	}

	@Override
	@Transactional(value = "metaTransaction")
	public Runnable delete(Operation entity) throws Exception
	{
		// The operation is deleted before the reference counts are taken. With a null entity,
		// saveMapping returns every mapping of the deleted operation as a removal candidate.
		super.delete(entity) ;
		
		for(Mapping mapping:saveMapping(null, entity))
			try
			{
				if(referencingMapping(mapping.getMappingId()).size() <= 0)
					mappingService.delete(mapping) ;
			}
			catch(Throwable th)
			{
				if(logger.isWarnEnabled())
					logger.warn(th.getMessage(), th) ;
			}
		return null ; 
	}

	@Override
	@SuppressWarnings("unchecked")
	public void afterInserted(Serializable entity, Model model) throws Exception
	{
		// findMapping returns its lists in the order delete, insert, update, and the it.next()
		// calls below rely on that order. With a null source the delete list is always empty and
		// is skipped.
		Iterator<Collection<Mapping[]>> it = findMapping((Operation)entity, null).iterator() ;
		
		// The base hook writes into a private model so its "response" list can be merged with the
		// mapping results before everything is copied to the caller's model.
		ExtendedModelMap mainModel = new ExtendedModelMap(); 
		super.afterInserted(entity, mainModel);

		List<List<InstanceResult>> subResults = new LinkedList<List<InstanceResult>>();
		ExtendedModelMap subModel = new ExtendedModelMap();
		
		// DELETE
		it.next();
		
		//INSERT
		for(Mapping[] mappings:it.next())
		{
			// One subModel is reused for every mapping. Its "response" is read right after each
			// call, before the next call can replace it.
			mappingService.afterInserted(mappings[0], subModel); 
			subResults.add((List<InstanceResult>)subModel.get("response"));
		}

		//UPDATE
		for(Mapping[] mappings:it.next())
		{
			// The stored mapping is evicted from the mapping cache before its update hook runs.
			mappingService.evict(mappings[1]);
			mappingService.afterUpdated(mappings[0], mappings[1], subModel); 
			subResults.add((List<InstanceResult>)subModel.get("response"));
		}
		
		mergeInstanceResult((List<InstanceResult>)mainModel.get("response"), subResults);
		
		model.addAllAttributes(mainModel);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception
	{
		Iterator<Collection<Mapping[]>> it = findMapping((Operation)entity, (Operation)source).iterator() ;
		
		ExtendedModelMap mainModel = new ExtendedModelMap(); 
		super.afterUpdated(entity, source, mainModel); 

		List<List<InstanceResult>> subResults = new LinkedList<List<InstanceResult>>();
		ExtendedModelMap subModel = new ExtendedModelMap();
		
		//DELETE
		for(Mapping[] mappings:it.next())
			if(!mappingService.isExists(mappings[1].getMappingId()))
			{
				mappingService.afterDeleted(mappings[1], subModel); 
				subResults.add((List<InstanceResult>)subModel.get("response"));
			}

		//INSERT
		for(Mapping[] mappings:it.next())
		{
			mappingService.afterInserted(mappings[0], subModel); 
			subResults.add((List<InstanceResult>)subModel.get("response"));
		}

		//UPDATE
		for(Mapping[] mappings:it.next())
		{
			mappingService.evict(mappings[1]);
			mappingService.afterUpdated(mappings[0], mappings[1], subModel); 
			subResults.add((List<InstanceResult>)subModel.get("response"));
		}

		mergeInstanceResult((List<InstanceResult>)mainModel.get("response"), subResults);
		
		model.addAllAttributes(mainModel);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void afterDeleted(Operation entity, Model model) throws Exception
	{
		Iterator<Collection<Mapping[]>> it = findMapping(null, entity).iterator() ;
		
		ExtendedModelMap mainModel = new ExtendedModelMap(); 
		super.afterDeleted(entity, mainModel); 

		List<List<InstanceResult>> subResults = new LinkedList<List<InstanceResult>>();
		ExtendedModelMap subModel = new ExtendedModelMap();
		
		//DELETE
		for(Mapping[] mappings:it.next())
			if(!mappingService.isExists(mappings[1].getMappingId()))
			{
				mappingService.afterDeleted(mappings[1], subModel); 
				subResults.add((List<InstanceResult>)subModel.get("response"));
			}
		
		mergeInstanceResult((List<InstanceResult>)mainModel.get("response"), subResults);
		
		model.addAllAttributes(mainModel);
	}

	/**
	 * The referencing* methods each delegate to the repository and return the operations whose
	 * references name the given ID.
	 */
	public List<Operation> referencingActivity(String activityId)
	{
		return ((OperationRepository)this.repository).referencingActivity(activityId) ;
	}

	public List<Operation> referencingMapping(String mappingId)
	{
		return ((OperationRepository)this.repository).referencingMapping(mappingId) ;
	}

	public List<Operation> referencingOperation(String operationId)
	{
		return ((OperationRepository)this.repository).referencingOperation(operationId) ;
	}

	public List<Operation> referencingQuery(String queryId)
	{
		return ((OperationRepository)this.repository).referencingQuery(queryId) ;
	}

	public List<Operation> referencingService(String serviceId)
	{
		return ((OperationRepository)this.repository).referencingService(serviceId) ;
	}

	/**
	 * Generates Java source for the rule and compiles it in the workspace. On success the class
	 * bytes are stored on the entity. On failure the compiler messages are reported as EMGM0012 on
	 * operationRule.
	 */
	private void compileOperation(Operation entity, OperationRule operationRule, BindingResult bindingResult) throws IOException
	{
		// The workspace comes from the system property imanager.operation.workspace, or the
		// current directory if it is unset.
		File workspace = new File(System.getProperty("imanager.operation.workspace", ".")) ;
			
		workspace.mkdirs() ;
		
		// The operation ID is both the file name and the generated class name.
		File javaFile = resolveInWorkspace(workspace, entity.getOperationId()+".java") ;

		try(FileWriter fileWriter=new FileWriter(javaFile))
		{
			fileWriter.write("package ") ;
			fileWriter.write("com.quaredex.igate.operation") ;
			fileWriter.write(" ;\n") ;
			
			fileWriter.write("import com.quaredex.igate.context.TransactionContext ;\n") ;
			fileWriter.write("import org.apache.commons.lang3.StringUtils ;\n") ;
			fileWriter.write("import org.apache.commons.lang3.math.NumberUtils ;\n") ;
			
			fileWriter.write("public class ") ;
			fileWriter.write(entity.getOperationId()) ;
			fileWriter.write(" extends com.quaredex.igate.rule.operation.BaseOperation\n{\n") ;
			
			StringBuffer initNode = new StringBuffer() ;
			StringBuffer traceMessage = new StringBuffer() ;
			
			for(IOperationVariable operationVariable:operationRule.getOperationVariable())
			{
				// Only OperationVariable instances produce a field, because their XML element is
				// needed for the initial value.
				if(false == operationVariable instanceof OperationVariable) continue ;
				
				fileWriter.write("private ") ;
				fileWriter.write(operationVariable.getVariableType()) ;
				fileWriter.write(' ') ;
				fileWriter.write(operationVariable.getVariableName()) ;
				fileWriter.write(" ;\n") ;
	
				fileWriter.write("public ") ;
				fileWriter.write(operationVariable.getVariableType()) ;
				fileWriter.write(" get") ;
				fileWriter.write(WordUtils.capitalize(operationVariable.getVariableName())) ;
				fileWriter.write("() { return ") ;
				fileWriter.write(operationVariable.getVariableName()) ;
				fileWriter.write(" ; }\n") ;
				
				fileWriter.write("public void set") ;
				fileWriter.write(WordUtils.capitalize(operationVariable.getVariableName())) ;
				fileWriter.write("(") ;
				fileWriter.write(operationVariable.getVariableType()) ;
				fileWriter.write(" arg) { this.") ;
				fileWriter.write(operationVariable.getVariableName()) ;
				fileWriter.write("=arg ; }\n") ;
				
				// A non-blank Value element is copied verbatim as an assignment into the Start
				// method body. For example, count with Value 0 gives "count=0 ;".
				if(!StringUtils.isBlank(((OperationVariable)operationVariable).element.elementText("Value")))
					initNode.append(operationVariable.getVariableName()).append('=').append(((OperationVariable)operationVariable).element.elementText("Value")).append(" ;\n") ;
				
				// For an int named count this emits
				// sb.append("count=").append((count)).append("\n"). A non-primitive type uses
				// toString(count) instead.
				traceMessage.append("sb.append(\"").append(operationVariable.getVariableName()).append(primitiveType.contains(operationVariable.getVariableType()) ? "=\").append((" : "=\").append(toString(").append(operationVariable.getVariableName()).append(")).append(\"\\n\") ;\n") ;
			}
			
			for(OperationNode operationNode:operationRule.getAllOperationNodes())
				switch(operationNode.getOperationNodeType())
				{
					// Script nodes become int methods whose body is the node's Value text copied
					// as is.
					case Script:
						fileWriter.write("public int ") ;
						fileWriter.write(((Script)operationNode).getScriptName()) ;
						fileWriter.write("() throws Throwable {") ;
						fileWriter.write(operationNode.getElement().elementText("Value")) ;
						fileWriter.write("\n}\n") ;
						break ;
						
					// While and Case nodes become boolean methods that return their Condition's
					// Value expression.
					case While:
					case Case:
						fileWriter.write("public boolean ") ;
						fileWriter.write(((Scope)operationNode).getConditionName()) ;
						fileWriter.write("() throws Throwable { return ") ;
						fileWriter.write(operationNode.getElement().element("Condition").elementText("Value")) ;
						fileWriter.write(" ; }\n") ;
						break ;
					// Condition nodes are cast to Script and emitted exactly like Script nodes.
					case Condition:
						fileWriter.write("public int ") ;
						fileWriter.write(((Script)operationNode).getScriptName()) ;
						fileWriter.write("() throws Throwable {") ;
						fileWriter.write(operationNode.getElement().elementText("Value")) ;
						fileWriter.write("\n}\n") ;
						break ;
					// The Start method is named after the node's full index. Its body is the
					// variable initializers gathered above, so the variables must be processed
					// before the nodes.
					case Start:
						fileWriter.write("public void ") ;
						fileWriter.write("_Start_"+operationNode.getFullIndex()) ;
						fileWriter.write("() throws Throwable {") ;
						fileWriter.write(initNode.toString()) ;
						fileWriter.write("}\n") ;
						break ;
					case Activity:
					case Operation:
					case Query:
					case Service:
					case Throw:
					case ForEach:
					case Response:
					case InvokeActivity:
					case InvokeOperation:
						
						// The index counts every parameter, not only Expression ones. This keeps
						// getParameterName aligned with each parameter's position in the node.
						int index=0 ;
						for(ActivityParameter activityParameter:((Parametered)operationNode).getActivityParameters())
						{
							if(ActivityParameter.ParameterType.Expression == activityParameter.getParameterType())
							{
								fileWriter.write("public Object ") ;
								fileWriter.write(((Parametered)operationNode).getParameterName(index));
								fileWriter.write("() throws Throwable { return ") ;
								fileWriter.write(activityParameter.getElement().elementText("Value")) ;
								fileWriter.write(" ; }\n") ;
							}
							index++ ;
						}
						break ;
				}
				// The trace method is written once, after all nodes, and closes the generated
				// class.
				fileWriter.write("protected String getTraceMessage()\n{\n") ;
				fileWriter.write("StringBuffer sb = new StringBuffer() ;\n") ;
				fileWriter.write(traceMessage.toString()) ;
				fileWriter.write("return sb.toString() ;\n}\n") ;
				fileWriter.write("}") ;
		}
		
		LinkedList<String> result = new LinkedList<String>() ;
		DiagnosticListener<JavaFileObject> diagnosticListener = new DiagnosticListener<JavaFileObject>()
		{
			public void report(Diagnostic<? extends JavaFileObject> diagnostic)
			{
				// Each diagnostic message is collected in the default locale and joined later into
				// the EMGM0012 argument.
				result.add(diagnostic.getMessage(null)) ;
			}
		} ;
		
		JavaCompiler javaCompiler = ToolProvider.getSystemJavaCompiler() ;
		Boolean ret ; 

		// The file manager is closed after compiling. The source file is deleted whether or not
		// compilation succeeded.
		try(StandardJavaFileManager standardJavaFileManager = javaCompiler.getStandardFileManager(diagnosticListener, null, null))
		{
			setOperationClassPath(standardJavaFileManager) ;
			ret = javaCompiler.getTask(null, standardJavaFileManager, diagnosticListener, null, null, standardJavaFileManager.getJavaFileObjects(javaFile)).call() ;
		}
		finally
		{
			javaFile.delete() ;
		}
		
		if(ret)
		{
			// The compiled class file is read back from the workspace under the operation ID and
			// then deleted, even if reading it fails.
			File clazz = resolveInWorkspace(workspace, entity.getOperationId()+".class") ;
			try(FileInputStream fis=new FileInputStream(clazz))
			{
				entity.setOperationClass(IOUtils.toByteArray(fis)) ;
			}
			finally
			{
				clazz.delete() ;
			}
		}
		else
		{
			// Each message is preceded by a newline, so the error argument lists one diagnostic
			// per line.
			StringBuffer sb = new StringBuffer() ;
			for(String message:result) sb.append("\n").append(message) ;
			bindingResult.rejectValue("operationRule", "EMGM0012", new Object[] {sb.toString()}, "[EMGM0012] Invalid operation {0}") ;
		}
	}
	
	/**
	 * Both paths are canonicalized. A name that resolves outside the workspace, such as one
	 * containing "../", is rejected with an IOException.
	 */
	private static File resolveInWorkspace(File workspace, String fileName) throws IOException
	{
		File file = new File(workspace, fileName) ;
		if(!file.getCanonicalFile().toPath().startsWith(workspace.getCanonicalFile().toPath()))
			throw new IOException("Invalid operation file name : " + fileName) ;
		return file ;
	}

	private void setOperationClassPath(StandardJavaFileManager standardJavaFileManager) throws IOException
	{
		// The path is built only while the shared field is still null. Later calls reuse the
		// stored list.
		if(null == operationClassPath)
		synchronized(OperationService.class)
		{
			List<File> classPath = new ArrayList<File>() ;
			
			// Collects every regular .jar file in the directory that holds the IGateInstanceMBean
			// code source.
			try(Stream<Path> paths = Files.list(new File(IGateInstanceMBean.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile().toPath()))
			{
				paths.filter(path -> Files.isRegularFile(path)).filter(file -> file.toString().endsWith(".jar")).forEach(file -> classPath.add(file.toFile())) ;
			}
			
			// Adds the code sources of IValue, javax.persistence Index and Servlet, then the
			// compiler's default class path entries.
			classPath.add(new File(IValue.class.getProtectionDomain().getCodeSource().getLocation().getPath())) ;
			classPath.add(new File(Index.class.getProtectionDomain().getCodeSource().getLocation().getPath())) ;
			classPath.add(new File(Servlet.class.getProtectionDomain().getCodeSource().getLocation().getPath())) ;
			
			for(Iterator<? extends File> baseClassPath=standardJavaFileManager.getLocation(StandardLocation.CLASS_PATH).iterator() ; baseClassPath.hasNext() ; classPath.add(baseClassPath.next())) ;
			
			operationClassPath = classPath ;
		}
		
		standardJavaFileManager.setLocation(StandardLocation.CLASS_PATH, operationClassPath) ;
	}
	
	/**
	 * Pairs mappings by ID, with the entity's object at index 0 and the source's at index 1. They
	 * are then sorted into delete, insert and update lists. For example, entity {A,B} and source
	 * {B,C} give delete C, insert A and update B.
	 */
	private Collection<Collection<Mapping[]>> findMapping(Operation entity, Operation source) throws Exception
	{
//		Map key: mapping ID
//		Map Value[0]: entity, Value[1]: source 
		Map<String, Mapping[]> mappingMap = new HashMap<String, Mapping[]>() ;
		
		if(null != entity && !CollectionUtils.isEmpty(entity.getReferenceMappings()))
		{
			for(ReferenceMapping referenceMapping:entity.getReferenceMappings())
			{
				mappingMap.put(referenceMapping.getPk().getMappingId(), new Mapping[] { referenceMapping.getMappingObject(), null }) ;
			}
		}
		
		if(null != source)
		{
			// Unlike entity, a non-null source's mapping list is iterated without an emptiness
			// check.
			for(ReferenceMapping referenceMapping:source.getReferenceMappings())
			{
				Mapping[] mappings = mappingMap.get(referenceMapping.getPk().getMappingId()) ;
				
				if(null == mappings) mappingMap.put(referenceMapping.getPk().getMappingId(), mappings = new Mapping[] {null, null}) ;  
				mappings[1] = referenceMapping.getMappingObject() ;
			}
		}
		else
		{
			// Without a source, each entity mapping is paired with its currently stored version,
			// which is evicted from the cache first. An ID with no stored mapping keeps a null and
			// counts as an insert.
			for(Map.Entry<String, Mapping[]> entry:mappingMap.entrySet())
			{
				Mapping mapping = mappingService.get(entry.getKey()) ;
				if(null != mapping) mappingService.evict(mapping) ;
				entry.getValue()[1] = mapping ;
			}
		}
		
		LinkedList<Mapping[]> delete = new LinkedList<Mapping[]>() ;
		LinkedList<Mapping[]> insert = new LinkedList<Mapping[]>() ;
		LinkedList<Mapping[]> update = new LinkedList<Mapping[]>() ;
		
		// A missing index 0 means a removal, a missing index 1 means an addition, and both present
		// means an update.
		for(Mapping[] value:mappingMap.values())
		{
			if(null == value[0])
				delete.add(value) ;
			else
				if(null == value[1])
					insert.add(value) ;
				else
					update.add(value) ;
		}
		
		Collection<Collection<Mapping[]>> ret = new ArrayList<Collection<Mapping[]>>(3) ;

		ret.add(delete) ;
		ret.add(insert) ;
		ret.add(update) ;
		
		return ret ;
	}
	
	/**
	 * Applies the findMapping lists through MappingService and marks every touched mapping as
	 * embedded.
	 */
	private Collection<Mapping> saveMapping(Operation entity, Operation source) throws Exception
	{
		Iterator<Collection<Mapping[]>> it = findMapping(entity, source).iterator() ;
//		Mappings no longer referenced by the entity are returned so the caller can delete them.
		List<Mapping> ret = new LinkedList<Mapping>() ;
		for(Mapping[] mapping:it.next())
		{
			mapping[1].setEmbedded(true) ;
			ret.add(mapping[1]) ;
		}
		
		// An added mapping whose ID already exists in storage is updated against the stored copy,
		// not inserted again.
		for(Mapping[] mapping:it.next())
		{
			mapping[0].setEmbedded(true) ;
			Mapping mappingCheck = mappingService.get(mapping[0].getMappingId()); 
			if(mappingCheck != null) {
				mappingService.evict(mappingCheck);
				mappingService.update(mapping[0], mappingCheck) ;
			}
			else {
				mappingService.insert(mapping[0]) ;
			}
		}
		
		for(Mapping[] mapping:it.next())
		{
			mapping[0].setEmbedded(true) ;
			mappingService.update(mapping[0], mapping[1]) ;
		}
		
		return ret ;
	}
	
}
