/*
 * Runs an operation rule as a graph of nodes and exposes it as an Activity, so one operation can
 * be called like any other activity or nested in another. execute opens a Spring transaction
 * chosen by the operation's XA attribute and registers this engine in the thread's transaction
 * context under "-RunTime-Operation". It then runs the root scope: executeScope, executeWhile and
 * executeForEach walk nodes by string index, dispatch each through executeNode, and follow the
 * nexts entry chosen by the returned code until "end". Errors from activities, scripts and Start
 * are captured in an ExecutionResult rather than thrown, so each enclosing scope can route them to
 * its fault handler; execute and the fork worker threads turn an unhandled one into an exception.
 * Parameters are read from and written back to the BaseOperation's variables through
 * getActivityParameter and setActivityResult, and arguments and startActivity are instance state
 * overwritten by each execute call.
 */
package com.quaredex.igate.rule.operation;

import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Operation;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.rule.activity.Activity;
import com.quaredex.igate.rule.activity.ActivityManager;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.igate.util.Numeric;
import com.quaredex.imanager.message.MessageLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * OperationEngine을 정의한다.
 */
public class OperationEngine implements Activity {
	
	/**
	 * Source of the id, description, XA attribute, privilege id and private flag used throughout
	 * the run.
	 */
	private final Operation operation;
	
	/**
	 * Root scope that execute walks.
	 */
	private final OperationRule operationRule;
	/**
	 * Holds the variables and log, and evaluates scripts, conditions, parameter expressions and
	 * the generated _Start_ methods on this engine's behalf.
	 */
	private final BaseOperation baseOperation;
	
	/**
	 * May be null, in which case execute opens, commits and rolls back nothing.
	 */
	private final PlatformTransactionManager transactionManager;
	private final ActivityManager activityManager;
	private final OperationManager operationManager;
	
	/**
	 * The caller's argument array for the current run; Start copies it into variables and End
	 * copies variables back into the same array, so outputs reach the caller.
	 */
	private Object[] arguments;
	/**
	 * Set when a Start node runs; End copies nothing back while this is still null.
	 */
	private ParameteredActivity startActivity;
	
	/**
	 * Outcome of one node or scope: code picks the index in nexts (0, the default, is the first
	 * transition), and a non-null throwable marks a failure raised at throwNode.
	 */
	private static class ExecutionResult {
		int code = 0;
		Throwable throwable;
		OperationNode throwNode;
	}
	
	/**
	 * Ids of the built-in activities that Query, Service and Response nodes delegate to.
	 */
	public final static String EXECUTE_QUERY = "ExecuteQuery";
	public final static String ORCHESTRATE_SERVICE = "OrchestrateService";
	public final static String MAPPING_SERVICE_RESPONSE = "MappingServiceResponse";
	
	protected OperationEngine(Operation operation, OperationRule operationRule, BaseOperation baseOperation, PlatformTransactionManager transactionManager, ActivityManager activityManager, OperationManager operationManager) throws Exception {
		this.operation = operation;
		this.operationRule = operationRule;
		this.baseOperation = baseOperation;
		this.transactionManager = transactionManager;
		this.activityManager = activityManager;
		this.operationManager = operationManager;
	}
	
	/**
	 * 구현 클래스가 싱글톤인지 반환한다.
	 * @return 싱글톤 여부
	 */
	public boolean isSingleton() {
		return false;
	}
	
	/**
	 * Activity ID를 반환한다.
	 * @return Activity ID
	 */
	@Override
	public String getId() {
		return operation.getOperationId();
	}
	
	/**
	 * Activity 설명을 반환한다.
	 * @return Activity 설명
	 */
	public String getDesc() {
		return operation.getOperationDesc();
	}

	/**
	 * Operation을 수행한다.
	 * @param args 서비스 인자
	 * @return 처리결과
	 * @throws IGateException 오류발생시
	 */
	@Override
	public int execute(Object ...args) throws IGateException {
		if (baseOperation.log.isInfoEnabled()) {
			MessageLog.info(baseOperation.log, "IGRT0030", "[IGRT0030] Execute the operation {0}({1})", new Object[] { getId(), getDesc() });
		}
		
		// Stored before running so the Start and End nodes can read and write the caller's
		// arguments.
		arguments = args;
		
		TransactionStatus transactionStatus = null;
		// 'M', 'N', 'R' and 'X' map to mandatory, requires-new, required and not-supported
		// propagation; any other character leaves transactionStatus null, so neither commit nor
		// rollback happens.
		if (null != transactionManager) {
			switch (operation.getXaTransactionAttribute()) {
			case 'M':
				transactionStatus = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_MANDATORY));
				break;
			case 'N':
				transactionStatus = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
				break;
			case 'R':
				transactionStatus = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED));
				break;
			case 'X':
				transactionStatus = transactionManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_NOT_SUPPORTED));
				break;
			}
		}
		
		TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();
		// The previous engine is kept and restored in finally, so when a nested Operation node
		// runs another engine, the caller's engine is back in the context once it returns.
		OperationEngine old = (OperationEngine)transactionContextBean.setContext("-RunTime-Operation", this);
		ExecutionResult executionResult;
		try {
			// Exceptions thrown here rather than captured, such as a bad return code from
			// getNextIndex or a failing condition, reach the catch below and bypass fault
			// handlers.
			executionResult = executeScope(operationRule);
		}
		catch (Throwable th) {
			if (null != transactionStatus) transactionManager.rollback(transactionStatus);
			
			if (baseOperation.log.isErrorEnabled()) {
				baseOperation.log.error(th.getMessage(), th);
			}
			
			throw th;
		}
		finally {
			transactionContextBean.setContext("-RunTime-Operation", old);
		}
		
		// A captured, unhandled failure rolls back, then is raised: an IGateActivityException as
		// is, a failure at an activity node wrapped with that activity's id, another
		// IGateException as is, anything else wrapped with the failing node's index.
		if (null != executionResult.throwable) {
			if (null != transactionStatus) transactionManager.rollback(transactionStatus);
			
			if (executionResult.throwable instanceof IGateActivityException) {
				throw (IGateActivityException)executionResult.throwable;
			}
			else if (executionResult.throwNode instanceof ActivityInstance) {
				ActivityInstance activityInstance = (ActivityInstance)executionResult.throwNode;
				throw new IGateActivityException(activityInstance.id, executionResult.throwable, "EGRT0041", "[EGRT0041] The operation {0} was failed at the activity {1}({2})", new Object[] { getId(), activityInstance.fullIndex, activityInstance.id });
			}
			else if (executionResult.throwable instanceof IGateException) {
				throw (IGateException)executionResult.throwable;
			}
			else {
				throw new IGateException(executionResult.throwable, "EGRT0041", "[EGRT0041] The operation {0} was failed at the activity {1}({2})", new Object[] { getId(), executionResult.throwNode.getFullIndex(), "" });
			}
		}
		
		// Commit happens only after the whole rule finished without an unhandled failure.
		if (null != transactionStatus) transactionManager.commit(transactionStatus);
		
		// executeScope returns a fresh result on normal completion, so this is 0 whenever the run
		// succeeded.
		return executionResult.code;
	}
	
	/**
	 * 변수의 존재여부를 반환한다. 
	 * @param value 변수 명
	 * @return 존재여부 
	 */
	public boolean hasVariable(String value) {
		return baseOperation.hasVariable(value);
	}
	
	/**
	 * 변수 값을 반환한다.
	 * @param value 변수 명
	 * @return 변수 값
	 */
	public Object getVariableValue(String value) throws Throwable {
		// Reflective access wraps errors in InvocationTargetException; unwrapping lets callers see
		// the error the variable accessor itself raised.
		try {
			return baseOperation.getVariableValue(value);
		}
		catch (Throwable th) {
			if (th instanceof InvocationTargetException) th = th.getCause();
			throw th;
		}
	}
	
	/**
	 * operationNode 중 하나를 수행한다.
	 * @param operationNode 수행할 operationNode
	 * @param throwed Fault 발생시
	 * @param throwNode Fault발생 Node
	 * @return 수행 결과
	 * @throws IGateException 처리오류발생
	 */
	private ExecutionResult executeNode(OperationNode operationNode, Throwable throwed, OperationNode throwNode) throws IGateException {
		// Trace level adds the BaseOperation trace message to the node line that debug level logs.
		if (baseOperation.log.isDebugEnabled()) {
			if (baseOperation.log.isTraceEnabled()) {
				MessageLog.trace(baseOperation.log, "TGRT0031", "[TGRT0031] Execute the operationNode {0} {1}({2})\n{3}", new Object[] { operationNode.getOperationNodeType().toString(), operationNode.getFullIndex(), operationNode.getDesc(), baseOperation.getTraceMessage() });
			}
			else {
				MessageLog.debug(baseOperation.log, "DGRT0031", "[DGRT0031] Execute the operationNode {0} {1}({2})", new Object[] { operationNode.getOperationNodeType().toString(), operationNode.getFullIndex(), operationNode.getDesc() });
			}
		}
		
		ActivityInstance activityInstance;
		ParameteredActivity parameteredActivity;
		
		ExecutionResult executionResult = null;
		switch (operationNode.getOperationNodeType()) {
		// Case and Default are scopes that a Switch has already selected, so they run like any
		// plain scope.
		case Scope :
		case Case :
		case Default :
			return executeScope((Scope)operationNode);
		case Switch :
			// Scopes are tested in order and the first Default met, or the first whose condition
			// holds, runs; the pending fault is passed on so a ReThrow inside still sees it.
			for (Scope scope : ((Switch)operationNode).scopes) {
				if ((OperationNode.OperationNodeType.Default == scope.getOperationNodeType()) || checkCondition(scope)) {
					return executeNode(scope, throwed, throwNode);
				}
			}
			// No matching scope and no Default gives an empty success with code 0.
			return new ExecutionResult();
		case While :
			return executeWhile((Scope)operationNode);
		case ForEach :
			ForEach forEach = (ForEach)operationNode;
			// The ForEach parameters, including its list, start, end and step, are evaluated once
			// before the loop begins.
			Object[] params = getActivityParameter(forEach, throwed);
			executionResult = executeForEach(forEach, params);
			return executionResult;
		case Fork :
			Fork fork = (Fork)operationNode;
			return executeFork(fork, getActivityParameter(fork, throwed));
		// The target is resolved by the node's own id; output parameters are written back even
		// when the activity failed, since setActivityResult runs regardless of the result.
		case Activity :
			activityInstance = (ActivityInstance)operationNode;
			params = getActivityParameter(activityInstance, throwed);
			executionResult = executeActivity(activityInstance, activityManager.getActivity(activityInstance.id), params);
			setActivityResult(activityInstance, params);
			return executionResult;
		case Operation :
			activityInstance = (ActivityInstance)operationNode;
			params = getActivityParameter(activityInstance, throwed);
			executionResult = executeActivity(activityInstance, operationManager.getOperation(activityInstance.id), params);
			setActivityResult(activityInstance, params);
			return executionResult;
		// These nodes carry no activity, so executeActivity falls back to the generated script for
		// the node's full index.
		case Script :
		case Condition :
			return executeActivity((Node)operationNode, null, null);
		case Query :
			activityInstance = (ActivityInstance)operationNode;
			params = getActivityParameter(activityInstance, throwed);
			executionResult = executeQuery(activityInstance, params);
			setActivityResult(activityInstance, params);
			return executionResult;
		case Service :
			activityInstance = (ActivityInstance)operationNode;
			params = getActivityParameter(activityInstance, throwed);
			executionResult = executeService(activityInstance, params);
			setActivityResult(activityInstance, params);
			return executionResult;
		case Response :
			activityInstance = (ActivityInstance)operationNode;
			params = getActivityParameter(activityInstance, throwed);
			executionResult = executeResponse(activityInstance, params);
			setActivityResult(activityInstance, params);
			return executionResult;
		// The first parameter is the activity id, looked up at run time, and the rest are the call
		// arguments, copied back after the call so values the activity stored in its args reach
		// variables, e.g. params [id, a, b] run with [a, b]. At least one parameter is needed.
		case InvokeActivity :
			parameteredActivity = (ParameteredActivity)operationNode;
			params = getActivityParameter(parameteredActivity, throwed);
			Object[] callArgs = new Object[params.length - 1];
			System.arraycopy(params, 1, callArgs, 0, callArgs.length);
			executionResult = executeActivity(parameteredActivity, activityManager.getActivity((String)params[0]), callArgs);
			System.arraycopy(callArgs, 0, params, 1, callArgs.length);
			setActivityResult(parameteredActivity, params);
			return executionResult;
		case InvokeOperation :
			parameteredActivity = (ParameteredActivity)operationNode;
			params = getActivityParameter(parameteredActivity, throwed);
			callArgs = new Object[params.length - 1];
			System.arraycopy(params, 1, callArgs, 0, callArgs.length);
			executionResult = executeActivity(parameteredActivity, operationManager.getOperation((String)params[0]), callArgs);
			System.arraycopy(callArgs, 0, params, 1, callArgs.length);
			setActivityResult(parameteredActivity, params);
			return executionResult;
		// The first parameter is used as both message code and message and the rest as its String
		// arguments; the failure is returned, not thrown, so enclosing fault handlers can catch it
		// like any activity error.
		case Throw :
			parameteredActivity = (ParameteredActivity)operationNode;
			params = getActivityParameter(parameteredActivity, throwed);
			callArgs = new String[params.length - 1];
			System.arraycopy(params, 1, callArgs, 0, callArgs.length);
			executionResult = new ExecutionResult();
			executionResult.throwable = new IGateException((String)params[0], (String)params[0], callArgs);
			executionResult.throwNode = parameteredActivity;
			return executionResult;
		// Re-raises the fault being handled together with its original node; outside a handler
		// throwed is null and this is an empty success.
		case ReThrow :
			executionResult = new ExecutionResult();
			if (null != throwed) {
				executionResult.throwable = throwed;
				executionResult.throwNode = throwNode;
			}
			return executionResult;
		// The caller's arguments are first written into the Start node's variables, then the
		// generated no-argument method _Start_ plus the node's full index is invoked; any error is
		// captured against the Start node.
		case Start :
			startActivity = (ParameteredActivity)operationNode;
			setActivityResult(startActivity, arguments);
			executionResult = new ExecutionResult();
			try {
				Method startMethod = baseOperation.getClass().getDeclaredMethod("_Start_" + startActivity.fullIndex);
				startMethod.invoke(baseOperation);
			}
			catch (Throwable th) {
				if (th instanceof InvocationTargetException) th = th.getCause();
				executionResult.throwable = th;
				executionResult.throwNode = startActivity;
			}
			return executionResult;
		// Start's parameters are evaluated again and copied into the caller's array up to the
		// shorter length, e.g. three arguments and two parameters copy two.
		case End :
			if (null != startActivity) {
				params = getActivityParameter(startActivity, throwed);
				System.arraycopy(params, 0, arguments, 0, arguments.length < params.length ? arguments.length : params.length);
			}
			return new ExecutionResult();
		// Continue and Break have no case here because the loop methods handle them before
		// dispatch; inside a plain scope they end up in this branch.
		default :
			throw new UnsupportedOperationException(operationNode.getOperationNodeType().toString());
		}
	}
	
	/**
	 * scope 내의 operationNode를 순차적으로 수행한다.
	 * @param scope 수행할 Scope
	 * @return 수행결과
	 * @throws IGateException 처리오류발생
	 */
	private ExecutionResult executeScope(Scope scope) throws IGateException {
		// Walks the scope from startIndex until "end". The first failure is routed to the scope's
		// fault handler: a null handler returns the failure to the caller, "end" swallows it and
		// finishes, and any other index continues there with the fault kept as throwed.
		ExecutionResult executionResult;
		String index = scope.startIndex;
		Throwable throwed = null;
		OperationNode throwNode = null;
		// throwed is never cleared, so after a handler starts, every later node sees the fault,
		// and any further failure in this scope is returned unhandled.
		while (!"end".equals(index)) {
			OperationNode operationNode = scope.getOperationNode(index);
			executionResult = executeNode(operationNode, throwed, throwNode);
			if (null == executionResult.throwable) {
				index = getNextIndex(operationNode, executionResult.code);
			}
			else if (null == throwed) {
				index = scope.getFaultHandler(executionResult.throwable);
				if (null == index) {
					return executionResult;
				}
				if ("end".equals(index)) break;
				throwed = executionResult.throwable;
				throwNode = executionResult.throwNode;
			}
			else {
				return executionResult;
			}
		}
		
		// Codes of the last node are not passed up; the parent always sees a fresh result with
		// code 0.
		return new ExecutionResult();
	}
	
	/**
	 * forEach 내의 operationNode를 순차적으로 수행한다.
	 * @param forEach 대상 forEach
	 * @param params forEach 파라미터
	 * @return 수행 결과
	 * @throws IGateException 처리오류발생
	 */
	private ExecutionResult executeForEach(ForEach forEach, Object[] params) throws IGateException {
		// Parameter layout: 0 is the Iterable, 1 and 2 receive the current element and its
		// position, and 3, 4 and 5 are start, end and step, defaulting to 0, Integer.MAX_VALUE and
		// 1 when null.
		Object list = params[0];
		int startCount = null != params[3] ? ((Number)params[3]).intValue() : 0; 
		int endCount = null != params[4] ? ((Number)params[4]).intValue() : Integer.MAX_VALUE; 
		int stepCount = null != params[5] ? ((Number)params[5]).intValue() : 1; 
		Object value = null;
		
		// A step of 0 would never advance, and a negative start has no element, so both are
		// rejected before iterating.
		if (0 > startCount || 0 >= stepCount) {
			throw new IllegalArgumentException("'" + startCount + "','" + stepCount + "'");
		}
		
		Iterator<?> iterator = ((Iterable<?>)list).iterator();
		// Position of the last element taken from the iterator, -1 before the first.
		int ax = -1;
		String index = "end";
		Throwable throwed = null;
		OperationNode throwNode = null;
		loop : while (true) {
			// "end" means the body finished or a Continue was met, so the iterator advances before
			// the body starts again.
			if ("end".equals(index)) {
				// 첫 회차는 시작 위치까지, 이후에는 step 만큼 이동한다.
				if (-1 == ax) {
					while (startCount > ax) {
						++ax;
						if (!iterator.hasNext() || endCount < ax) break loop;
						value = iterator.next();
					}
				}
				else {
					for (int jx = 0; stepCount > jx; ++jx) {
						++ax;
						if (!iterator.hasNext() || endCount <= ax) break loop;
						value = iterator.next();
					}
				}
				
				// The element and position are written into the ForEach's variables so the body
				// can read them.
				params[1] = value;
				params[2] = ax;
				index = forEach.startIndex;
				setActivityResult(forEach, params);
			}
			
			OperationNode operationNode = forEach.getOperationNode(index);
			
			// Continue drops the rest of the body and advances; Break leaves the loop with
			// success.
			if (OperationNode.OperationNodeType.Continue == operationNode.getOperationNodeType()) {
				index = "end";
				continue;
			}
			if (OperationNode.OperationNodeType.Break == operationNode.getOperationNodeType()) {
				break;
			}
			
			// Fault rules match executeScope, and throwed persists across iterations once a
			// handler runs.
			ExecutionResult executionResult = executeNode(operationNode, throwed, throwNode);
			if (null == executionResult.throwable) {
				index = getNextIndex(operationNode, executionResult.code);
			}
			else if (null == throwed) {
				index = forEach.getFaultHandler(executionResult.throwable);
				if (null == index) {
					return executionResult;
				}
				// A handler index of "end" ends the whole loop, whereas a normal transition to
				// "end" only moves to the next element.
				if ("end".equals(index)) break;
				throwed = executionResult.throwable;
				throwNode = executionResult.throwNode;
			}
			else {
				return executionResult;
			}
		}

		return new ExecutionResult();
	}
	
	/**
	 * while 내의 operationNode를 순차적으로 수행한다.
	 * @param whileScope 대상 Scope
	 * @return 수행 결과
	 * @throws IGateException 처리오류발생
	 */
	private ExecutionResult executeWhile(Scope whileScope) throws IGateException {
		// The condition is checked before every pass, including the first, so the body can run
		// zero times; a failing condition throws instead of reaching fault handlers.
		String index = "end";
		Throwable throwed = null;
		OperationNode throwNode = null;
		while (true) {
			if ("end".equals(index)) {
				if (checkCondition(whileScope)) {
					index = whileScope.startIndex;
				}
				else {
					break;
				}
			}

			OperationNode operationNode = whileScope.getOperationNode(index);
			
			if (OperationNode.OperationNodeType.Continue == operationNode.getOperationNodeType()) {
				index = "end";
				continue;
			}
			if (OperationNode.OperationNodeType.Break == operationNode.getOperationNodeType()) {
				break;
			}
			
			ExecutionResult executionResult = executeNode(operationNode, throwed, throwNode);
			if (null == executionResult.throwable) {
				// A transition to "end" returns to the condition check; a handler index of "end"
				// leaves the loop instead.
				index = getNextIndex(operationNode, executionResult.code);
			}
			else if (null == throwed) {
				index = whileScope.getFaultHandler(executionResult.throwable);
				if (null == index) {
					return executionResult;
				}
				if ("end".equals(index)) break;
				throwed = executionResult.throwable;
				throwNode = executionResult.throwNode;
			}
			else {
				return executionResult;
			}
		}
		
		return new ExecutionResult();
	}
	
	/**
	 * fork 내의 scope를 스레드로 병렬 수행한다.
	 * @param fork 대상 fork
	 * @param params fork의 파라미터
	 * @return 수행결과
	 * @throws IGateException 처리오류발생
	 */
	private ExecutionResult executeFork(Fork fork, Object[] params) throws IGateException {
		// params[0] names the thread pool and params[1] is the wait in milliseconds; timeoutFrom
		// lets the wait subtract the time spent launching scopes.
		long timeoutFrom = System.currentTimeMillis();
		long timeoutMillis = ((Number)params[1]).longValue();
		
		ThreadPoolExecutor threadPoolExecutor = ThreadPoolManager.getInstance().getThreadPoolExecutor((String)params[0]);
		// The caller's transaction context is exported once and imported into each worker thread
		// before its scope runs.
		final Map<String, Object> transactionContext = TransactionContextBean.getInstance().exports();
		// 대기 시간이 없으면 첫 scope는 현재 스레드에서 수행하고 나머지는 기다리지 않는다.
		final boolean isAsyncFork = 0L >= timeoutMillis;
		final CountDownLatch doneSignal = !isAsyncFork ? new CountDownLatch(fork.scopes.length) : null;
		
		// An async fork skips scope 0 here because it runs on the caller's thread after the others
		// are launched.
		for (int ix = isAsyncFork ? 1 : 0; fork.scopes.length > ix; ix ++) {
			final Scope scope = fork.scopes[ix];
			
			executeRunnable(threadPoolExecutor, new Runnable() {
				@Override
				public void run() {
					TransactionContextBean.getInstance().imports(transactionContext);
					
					try {
						// Each scope starts with no pending fault; an unhandled failure is
						// converted as in execute, then logged and passed to ExceptionManager, so
						// it never reaches the caller's result.
						ExecutionResult executionResult = executeNode(scope, null, null);
						if (null != executionResult.throwable) {
							if (executionResult.throwable instanceof IGateActivityException) {
								throw (IGateActivityException)executionResult.throwable;
							}
							else if (executionResult.throwNode instanceof ActivityInstance) {
								ActivityInstance activityInstance = (ActivityInstance)executionResult.throwNode;
								throw new IGateActivityException(activityInstance.id, executionResult.throwable, "EGRT0041", "[EGRT0041] The operation {0} was failed at the activity {1}({2})", new Object[] { getId(), activityInstance.fullIndex, activityInstance.id });
							}
							else if (executionResult.throwable instanceof IGateException) {
								throw (IGateException)executionResult.throwable;
							}
							else {
								throw new IGateException(executionResult.throwable, "EGRT0041", "[EGRT0041] The operation {0} was failed at the activity {1}({2})", new Object[] { getId(), executionResult.throwNode.getFullIndex(), "" });
							}
						}
					}
					catch (IGateException th) {
						if (baseOperation.log.isErrorEnabled()) baseOperation.log.error(th.getMessage(), th);
						ExceptionManager.handleException(th);
					}
					finally {
						// Counting down in finally lets the latch reach zero even when a scope
						// failed.
						if (!isAsyncFork) doneSignal.countDown();
					}
				}
			}, isAsyncFork);
		}
		
		if (!isAsyncFork) {
			ExecutionResult ret = new ExecutionResult();
			
			// Remaining budget, e.g. 1000 ms with 300 ms spent launching leaves 700 ms; if
			// launching used up the whole budget, the wait is skipped and ret stays empty.
			timeoutMillis -= (System.currentTimeMillis() - timeoutFrom);
			
			if (0L <= timeoutMillis) {
				try {
					// A timeout is captured against the fork node with the timeout flag set, so
					// fault handlers can catch it; the workers are not stopped.
					if (!doneSignal.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
						IGateException ex = new IGateException("EGRT0048", "[EGRT0048] The operation {0} was expired timeout at the scope {1}", new Object[] { getId(), fork.fullIndex });
						ex.timeout = true;
						ret.throwable = ex;
						ret.throwNode = fork;
					}
				}
				catch (InterruptedException e) {
					throw new IGateException(e, "EGRT0047", "[EGRT0047] The operation {0} was interrupted at the scope {1}", new Object[] { getId(), fork.fullIndex });
				}
			}
			
			return ret;
		}
		else if (0 != fork.scopes.length) {
			// Scope 0 runs inline, and only its result, not the pooled scopes', flows to the
			// enclosing scope.
			return executeNode(fork.scopes[0], null, null);
		}
		else {
			return new ExecutionResult();
		}
	}
	
	/**
	 * Activity를 수행한다.
	 * @param node 수행대상 노드
	 * @param activity 수행할 Activity
	 * @param args 파라미터
	 * @return 수행결과
	 * @throws IGateException 처리오류발생
	 */
	private ExecutionResult executeActivity(Node node, Activity activity, Object[] args) throws IGateException {
		// Every error, including a permission denial, is captured into the result rather than
		// thrown, so the enclosing scope's fault handler decides what happens.
		ExecutionResult ret = new ExecutionResult();
		
		try {
			if (null != activity) {
				if (activity instanceof OperationEngine) {
					// A nested operation flagged 'Y' as private may only be called by an operation
					// with the same privilege id; other activities are treated as AbstractActivity
					// and judge the privilege id and arguments themselves.
					if (('Y' == ((OperationEngine)activity).operation.getPrivateYn()) && 
						!operation.getPrivilegeId().equals(((OperationEngine)activity).operation.getPrivilegeId())) {
						throw new IGateException("EGRT0042", "[EGRT0042] Permission denied at activity {1}({2}) on the operation {0}", new Object[] { getId(), activity.getId(), node.fullIndex });
					}
				}
				else {
					if (!((AbstractActivity)activity).hasExecutePrivilege(operation.getPrivilegeId(), args)) {
						throw new IGateActivityException(((AbstractActivity)activity).getId(), "EGRT0042", "[EGRT0042] Permission denied at activity {1}({2}) on the operation {0}", new Object[] { getId(), activity.getId(), node.fullIndex });
					}
				}
				
				// The activity's return code selects the next transition through getNextIndex.
				ret.code = activity.execute(args);
			}
			else {
				// A null activity means the node is a script or condition, evaluated by the
				// generated code for its full index.
				ret.code = baseOperation.executeScriptNode(node.fullIndex);
			}
		}
		catch (Throwable th) {
			if (th instanceof InvocationTargetException) th = th.getCause();
			ret.throwable = th;
			ret.throwNode = node;
		}
		
		return ret;
	}
	
	/**
	 * Query를 수행한다.
	 * @param activityInstance 수행대상 activityInstance
	 * @param params 추출된 파라미터 정보
	 * @return 수행결과
	 * @throws IGateException 처리오류발생
	 */
	private ExecutionResult executeQuery(ActivityInstance activityInstance, Object[] params) throws IGateException {
		// The node's parameters are passed unchanged to the shared query activity.
		return executeActivity(activityInstance, activityManager.getActivity(EXECUTE_QUERY), params);
	}
	
	/**
	 * Service 요청를 수행한다.
	 * @param activityInstance 수행대상 activityInstance
	 * @param params 추출된 파라미터 정보
	 * @return 수행결과
	 * @throws IGateException 처리오류발생
	 */
	private ExecutionResult executeService(ActivityInstance activityInstance, Object[] params) throws IGateException {
		return executeActivity(activityInstance, activityManager.getActivity(ORCHESTRATE_SERVICE), params);
	}
	
	/**
	 * Service 응답를 수행한다.
	 * @param activityInstance 수행대상 activityInstance
	 * @param params 추출된 파라미터 정보
	 * @return 수행결과
	 * @throws IGateException 처리오류발생
	 */
	private ExecutionResult executeResponse(ActivityInstance activityInstance, Object[] params) throws IGateException {
		return executeActivity(activityInstance, activityManager.getActivity(MAPPING_SERVICE_RESPONSE), params);
	}
	
	/**
	 * operationNode 수행 결과에 따른 다음 인덱스를 반환한다.
	 * @param operationNode 수행한 operationNode
	 * @param code 반환 결과
	 * @return 다음 인덱스
	 * @throws IGateException 다음 인덱스 없음
	 */
	private String getNextIndex(OperationNode operationNode, int code) throws IGateException {
		// Node and Transitions both carry an index and a nexts array, and the return code is a
		// position in nexts, e.g. nexts {"3", "end"} with code 1 gives "end".
		String index;
		String[] nexts;
		if (operationNode instanceof Node) {
			Node node = (Node)operationNode;
			index = node.index;
			nexts = node.nexts;
		}
		else {
			Transitions transitions = (Transitions)operationNode;
			index = transitions.index;
			nexts = transitions.nexts;
		}
		
		// These errors are thrown, not captured, so they leave the scope walk without passing
		// through fault handlers.
		if (null == nexts) {
			throw new IGateException("EGRT0045", "[EGRT0045] There is no next activity at the activity {1} on the operation {0}", new Object[] { getId(), index });
		}
		else if ((0 > code) || (nexts.length <= code)) {
			throw new IGateException("EGRT0046", "[EGRT0046] Invaild return code at the activity {1} on the operation {0}", new Object[] { getId(), index });
		}

		return nexts[code];
	}
	
	/**
	 * condition 수행한다.
	 * @param scope 수행할 Scope
	 * @return 수행결과
	 * @throws IGateException 처리오류발생
	 */
	private boolean checkCondition(Scope scope) throws IGateException {
		// Any failure, unwrapped from reflection, is thrown as EGRT0044 naming the scope whose
		// condition failed.
		try {
			return baseOperation.checkCondition(scope.fullIndex);
		}
		catch (Throwable th) {
			if (th instanceof InvocationTargetException) th = th.getCause();
			throw new IGateException(th, "EGRT0044", "[EGRT0044] Error on condition method {1} at the operation {0}", new Object[] { getId(), scope.fullIndex });
		}
	}
	
	/**
	 * runnable을 스레드로 구동한다.
	 * @param threadPoolExecutor 구동에 사용할 스레드 풀
	 * @param run 구동할 runnable 구현 인스턴스
	 * @param isCallback true이면 스레드 풀이 거부할 때 수행하지 않는다
	 */
	private void executeRunnable(ThreadPoolExecutor threadPoolExecutor, Runnable run, boolean isCallback) {
		// isCallback true means the task can be dropped on rejection; false runs it on the calling
		// thread instead.
		try {
			threadPoolExecutor.execute(run);
		}
		catch (RejectedExecutionException ree) {
			if (!isCallback) run.run();
		}
	}
	
	/**
	 * Activity 인스턴스의 파라미터 정보를 추출한다.
	 * @param parameteredActivity 대상 activity 인스턴스
	 * @param throwed Fault 발생시
	 * @return 추출 결과
	 * @throws IGateException 처리요류발생
	 */
	private Object[] getActivityParameter(Parametered parameteredActivity, Throwable throwed) throws IGateException {
		// Builds the arguments in declaration order. Context values come from the transaction
		// context; constants are parsed by form, e.g. "\"abc\"" gives abc, "'x'" gives the char x,
		// "true" a Boolean and "42" a number through Numeric.
		List<ActivityParameter> activityParameters = parameteredActivity.getActivityParameters();
		Object[] ret = new Object[activityParameters.size()];
		int cx = 0;
		for (ActivityParameter activityParameter : activityParameters) {
			switch (activityParameter.type) {
			case Context :
				ret[cx++] = TransactionContextBean.getValue((String)activityParameter.value, null);
				break;
			case Constant :
				String constant = (String)activityParameter.value;
				switch (constant.charAt(0)) {
				case '\"' :
					ret[cx++] = constant.substring(1, constant.length() - 1);
					break;
				case '\'' :
					ret[cx++] = constant.charAt(1);
					break;
				default :
					switch (constant) {
					case "true" :
						ret[cx++] = true;
						break;
					case "false" :
						ret[cx++] = false;
						break;
					default :
						ret[cx++] = new Numeric(constant).toNumber();
					}
				}
				break;
			case Variable :
				// null, log and throwed are reserved names: the null value, the operation's logger
				// and the fault being handled; other names read operation variables.
				String variable = (String)activityParameter.value;
				switch (variable) {
				case "null" :
					ret[cx++] = null;
					break;
				case "log" :
					ret[cx++] = baseOperation.log;
					break;
				case "throwed" :
					ret[cx++] = throwed;
					break;
				default :
					ret[cx++] = getVariable(parameteredActivity, variable);
				}
				break;
			default :
				// Other parameter types are evaluated by generated code addressed by node index
				// and position; cx is incremented only on success, so the error reports the
				// failing position.
				try {
					ret[cx] = baseOperation.getParameterValue(parameteredActivity.getFullIndex(), cx);
					++cx;
				}
				catch (Throwable th) {
					if (th instanceof InvocationTargetException) th = th.getCause();
					throw new IGateException(th, "EGRT0043", "[EGRT0043] Error on parameter {2} at the activity {1} on the operation {0}", new Object[] { getId(), parameteredActivity.getFullIndex(), Integer.toString(cx) });
				}
			}
		}
		return ret;
	}
	
	/**
	 * Activity 인스턴스의 파라미터 정보를 저장한다.
	 * @param parameteredActivity 대상 activity 인스턴스
	 * @param value 저장할 수행정보
	 * @throws IGateException 변수 값 설정오류발생
	 */
	private void setActivityResult(Parametered parameteredActivity, Object[] value) throws IGateException {
		// Writes back by position only those parameters bound to a defined variable, so constants
		// and expressions are skipped; it stops at the shorter of the parameter list and the value
		// array.
		int ix = 0;
		for (ActivityParameter activityParameter : parameteredActivity.getActivityParameters()) {
			if (value.length <= ix) break;
			
			if (activityParameter.isDefinedVariable()) {
				setVariable(parameteredActivity, (String)activityParameter.value, value[ix]);
			}
			++ix;
		}
	}
	
	/**
	 * 변수 값을 반환한다.
	 * @param operationNode 값을 추출할 operationNode
	 * @param varName 추출할 변수명
	 * @return 변수 값
	 * @throws IGateException 변수 값 추출오류발생
	 */
	private Object getVariable(OperationNode operationNode, String varName) throws IGateException {
		// Any failure is wrapped as EGRT0043 naming the node and the variable it tried to read.
		try {
			return baseOperation.getVariableValue(varName);
		}
		catch (Throwable th) {
			throw new IGateException(th, "EGRT0043", "[EGRT0043] Error on parameter {2} at the activity {1} on the operation {0}", new Object[] { getId(), operationNode.getFullIndex(), varName });
		}
	}
	
	/**
	 * 변수 값을 설정한다.
	 * @param operationNode 값을 설정할 operationNode
	 * @param varName 설정할 변수명
	 * @param value 설정할 값
	 * @throws IGateException 변수 값 설정오류발생
	 */
	private void setVariable(OperationNode operationNode, String varName, Object value) throws IGateException {
		// The reflective wrapper is removed before wrapping, so EGRT0043 carries the accessor's
		// own error.
		try {
			baseOperation.setVariableValue(varName, value);
		}
		catch (Throwable th) {
			if (th instanceof InvocationTargetException) th = th.getCause();
			throw new IGateException(th, "EGRT0043", "[EGRT0043] Error on parameter {2} at the activity {1} on the operation {0}", new Object[] { getId(), operationNode.getFullIndex(), varName });
		}
	}
}
