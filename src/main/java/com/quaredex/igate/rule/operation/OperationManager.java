/*
 * Turns stored Operation metadata into runnable OperationEngine objects. Each operation's class
 * bytes are defined under com.quaredex.igate.operation by a private class loader, and its XML rule
 * is parsed. Reflective accessors for variables, expression parameters, scripts and conditions are
 * resolved once and kept in an LRU cache keyed by operation id. getOperation builds a fresh
 * BaseOperation per call from that cached info. load evicts the entry, swaps in a new class loader
 * so the same class name can be defined again, and rebuilds at once; unload only evicts. Two
 * counters track cache hits for getHitRatio.
 */
package com.quaredex.igate.rule.operation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quaredex.igate.context.MetaManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.IOperationVariable;
import com.quaredex.igate.repository.meta.Operation;
import com.quaredex.igate.rule.activity.ActivityManager;
import com.quaredex.igate.util.logging.LogManager;
import com.quaredex.imanager.marshaller.JsonMarshaller;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.text.WordUtils;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

@Component(OperationManager.BEAN)
public class OperationManager extends MetaManager<String, Operation> {

    public static final String BEAN = "operation";

    @Autowired(required = false)
    protected PlatformTransactionManager transactionManager;

    @Autowired
    protected ActivityManager activityManager;

    /**
     * A class loader accepts each class name only once, which is why load replaces this loader
     * instead of reusing it.
     */
    private static class OperationLoader extends ClassLoader {

        public OperationLoader(ClassLoader parent) {
            super(parent);
        }

        /**
         * The id becomes part of a binary class name, so it must be a valid Java identifier.
         */
        public Class<?> loadOperation(String operationName, byte[] classCode) {
            // Every operation class lives in com.quaredex.igate.operation, so the id must be a valid
            // simple class name.
            return defineClass("com.quaredex.igate.operation." + operationName, classCode, 0, classCode.length);
        }
    }

    /**
     * Reflection results shared by every BaseOperation instance built for the same operation.
     */
    private static class OperationInfo {

        Class<BaseOperation> clazz;
        OperationRule rule;
        // Key is short name of operation variable.
        Map<String, OperationGetterSetter> getterSetters;
        // Key is full index_parameter index of the activity.
        Map<String, Method> parameters;
        // Key is full index of the script node.
        Map<String, Method> scriptNodes;
        // Key is full index of the condition node.
        Map<String, Method> conditions;
        /**
         * Copied from the metadata at build time; makeDump reports it as loadedVersion, so it can
         * be compared with the stored version.
         */
        int updateVersion;
    }

    /**
     * Read only in initialize, so it must be set before then; when full, the LRU map evicts the
     * least recently used operation.
     */
    private int cacheSize = 1000;
    private Map<String, OperationInfo> operations;
    private AtomicLong getCount;
    private AtomicLong hitCount;
    private OperationLoader operationLoader;

    public OperationManager() throws Exception {
        super(Operation.class);
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    @Override
    public void initialize() throws Exception {
        // LRUMap reorders entries even on get, so reads need the synchronized wrapper as much as
        // writes.
        operations = Collections.synchronizedMap(new LRUMap<String, OperationInfo>(cacheSize));
        getCount = new AtomicLong();
        hitCount = new AtomicLong();
        operationLoader = new OperationLoader(this.getClass().getClassLoader());
        super.initialize();
    }

    @Override
    public void load(String operationId) throws IGateException {
        super.load(operationId);
        // Eviction and loader swap happen under the same lock as the cache-miss path in
        // getOperation, so a concurrent miss cannot build with a half-updated state.
        synchronized (this) {
            operations.remove(operationId);
            operationLoader = new OperationLoader(this.getClass().getClassLoader());
        }
        // Eager rebuild makes a bad class or rule fail inside load instead of on the first
        // request.
        getOperation(operationId);
    }

    @Override
    public void unload(String operationId) throws IGateException {
        try {
            super.unload(operationId);
        }
        finally {
            // In finally so the cached class is dropped even when the superclass unload throws.
            operations.remove(operationId);
        }
    }

    @Override
    protected String makeDump(Operation operation) throws IGateException {
        JsonNode jsonNode = JsonMarshaller.dumpToJsonNode(operation);
        OperationInfo info = operations.get(operation.getOperationId());
        if (jsonNode instanceof ObjectNode) {
            ObjectNode objectNode = (ObjectNode) jsonNode;
            // -1 marks an operation that is not cached, either never built or evicted.
            objectNode.put("loadedVersion", null != info ? info.updateVersion : -1);
            objectNode.put("logLevel", LogManager.getLevelAsString("com.quaredex.igate.operation." + operation.getOperationId()));
        }
        return JsonMarshaller.dumpObject(jsonNode);
    }

    public String getHitRatio() {
        // Empty before any lookup; otherwise a locale percent, e.g. 3 hits over 4 gets gives
        // "75%".
        return 0L == this.getCount.get() ? "" : NumberFormat.getPercentInstance().format(((double) this.hitCount.get()) / this.getCount.get());
    }

    @SuppressWarnings("unchecked")
    public OperationEngine getOperation(String operationId) throws IGateException {
        // Fetched before the cache check because a miss needs its class bytes and rule.
        Operation operation = get(operationId);
        OperationInfo info = operations.get(operationId);
        // Double-checked: a cheap unlocked read first, then a re-read under the lock so that two
        // threads missing together build the info only once.
        if (null == info) {
            synchronized (this) {
                info = operations.get(operationId);
                if (null == info) {
                    Class<BaseOperation> operationClass = (Class<BaseOperation>) operationLoader.loadOperation(operationId,
                        operation.getOperationClass());
                    info = load(operation, operationClass);
                    operations.put(operation.getOperationId(), info);
                }
            }
        }
        else {
            // Only first-check hits count; a miss filled by another thread while this one waited
            // counts as a get without a hit.
            hitCount.incrementAndGet();
        }
        this.getCount.incrementAndGet();

        try {
            // Each call yields a new operation instance, so per-call state is never shared; only
            // the reflection maps are.
            BaseOperation baseOperation = info.clazz.newInstance();
            baseOperation.setGetterSetters(info.getterSetters);
            baseOperation.setParameters(info.parameters);
            baseOperation.setScriptNodes(info.scriptNodes);
            baseOperation.setConditions(info.conditions);
            return new OperationEngine(operation, info.rule, baseOperation, transactionManager, activityManager, this);
        }
        catch (Throwable t) {
            throw new IGateException(t, "EGRT0040", "[EGRT0040] Fail to create the operation {0}", new Object[] { operation.getOperationId() });
        }
    }

    /**
     * Any failure, such as a missing method or field or bad XML, is logged at info and rethrown as
     * EGRT0040.
     */
    private OperationInfo load(Operation operation, Class<BaseOperation> operationClass) throws IGateException {

        try {
            OperationInfo info = new OperationInfo();
            info.clazz = operationClass;
            // The rule is stored as XML bytes and parsed with dom4j.
            info.rule = new OperationRule(operation.getOperationId(), new SAXReader().read(new ByteArrayInputStream(operation.getOperationRule())));

            // Apply getter and setter.
            info.getterSetters = new HashMap<String, OperationGetterSetter>();
            for (IOperationVariable var : info.rule.variables) {

                // Only OperationVariable entries get accessors; other variable kinds are skipped.
                if (false == var instanceof OperationVariable) {
                    continue;
                }

                // For "orderNo" this resolves getOrderNo() and setOrderNo(T), with T the type of
                // field orderNo. getDeclared* looks only at the operation class itself, not its
                // superclasses.
                String name = WordUtils.capitalize(var.getVariableName());
                OperationGetterSetter getterSetter = new OperationGetterSetter(info.clazz.getDeclaredMethod("get" + name),
                    info.clazz.getDeclaredMethod("set" + name, info.clazz.getDeclaredField(var.getVariableName()).getType()));
                info.getterSetters.put(var.getVariableName(), getterSetter);
            }

            // Find expression parameters, scripts and conditions.
            info.parameters = new HashMap<String, Method>();
            info.scriptNodes = new HashMap<String, Method>();
            info.conditions = new HashMap<String, Method>();

            for (OperationNode operationNode : info.rule.getAllOperationNodes()) {

                switch (operationNode.getOperationNodeType()) {
                    case Activity:
                    case Operation:
                    case ForEach:
                    case InvokeActivity:
                    case InvokeOperation:
                    case Query:
                    case Service:
                    case Response:
                    case Throw: {
                        // Counts every parameter, not only expressions, so the key suffix is the
                        // parameter's position; an expression in third place on node F is keyed
                        // "F_2".
                        int idx = 0;
                        for (ActivityParameter parameter : ((Parametered) operationNode).getActivityParameters()) {
                            if (ActivityParameter.ParameterType.Expression == parameter.getParameterType()) {
                                info.parameters.put(operationNode.getFullIndex() + "_" + idx, //
                                    info.clazz.getDeclaredMethod(((Parametered) operationNode).getParameterName(idx)));
                            }
                            idx++;
                        }
                        break;
                    }
                    // Condition nodes are read as Script and stored with scripts; only While and
                    // Case nodes fill the conditions map.
                    case Script:
                    case Condition: {
                        info.scriptNodes.put(operationNode.getFullIndex(), info.clazz.getDeclaredMethod(((Script) operationNode).getScriptName()));
                        break;
                    }
                    case While:
                    case Case: {
                        info.conditions.put(operationNode.getFullIndex(), info.clazz.getDeclaredMethod(((Scope) operationNode).getConditionName()));
                        break;
                    }
                    default:
                        break;
                }
            }

            // The logger name matches the package the class is defined in, so each operation's log
            // level can be set separately.
            LogManager.setLevel("com.quaredex.igate.operation." + operation.getOperationId(), operation.getOperationLogLevel().trim());

            info.updateVersion = operation.getUpdateVersion();

            return info;
        }
        catch (Throwable t) {
            IGateException e = new IGateException(t, "EGRT0040", "[EGRT0040] Fail to create the operation {0}", new Object[] { operation.getOperationId() });
            if (logger.isInfoEnabled()) {
                logger.info(e.getMessage(), e);
            }
            throw e;
        }
    }
}
