/*
 * Handles a POST whose body is a Java-serialized request object, runs it through the adapter
 * pipeline as an interface test, and writes the serialized reply back. doPost reads the adapter id
 * and sync flag from X-IGate headers and resets the transaction context. doInterfaceTest then
 * builds a TestingSession and TestingConnector from the client address, fills the
 * AdapterParameter, stores the session in the context under "-Test-TestingSession" and fires the
 * adapter event. The reply arrives through TestingSession.writeResponse. When the context holds
 * "-Test-ReplyEmulated", the servlet waits for that reply before serializing it into the response
 * body.
 */
package com.quaredex.igate.connector.testing;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.repository.meta.Adapter;
import org.springframework.util.SerializationUtils;
import com.quaredex.igate.util.logging.LogManager;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 대외기관 시험을 위한 서블릿 구현체
 * 
 */
public class TestingServlet extends HttpServlet {
	private static final long serialVersionUID = -342032334126612953L;

	protected final Log log = LogFactory.getLog("com.quaredex.igate.connector." + getClass().getSimpleName());

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			AdapterParameter adapterParameter = new AdapterParameter();

			adapterParameter.setAdapterId(req.getHeader("X-IGate-Adapter"));
			// Boolean.parseBoolean gives false for a missing header or any value other than "true"
			// (case ignored), so the call runs asynchronously unless the header asks otherwise.
			adapterParameter.setResponseSync(Boolean.parseBoolean(req.getHeader("X-IGate-Response")));

			// Must run before doInterfaceTest, which stores the testing session in this context
			// and later checks it for the reply flag.
			TransactionContextBean.getInstance().initVariables();

			doInterfaceTest(req, resp, adapterParameter);

		} catch (Throwable th) {
			// Logs and then rethrows, keeping the exception's own type where doPost may throw it.
			// Any other checked exception is wrapped in a ServletException.
			if (log.isErrorEnabled())
				log.error(th.getMessage(), th);

			if (th instanceof ServletException)
				throw (ServletException) th;
			if (th instanceof IOException)
				throw (IOException) th;
			if (th instanceof RuntimeException)
				throw (RuntimeException) th;
			if (th instanceof Error)
				throw (Error) th;

			throw new ServletException(th);
		}
	}

	protected void doInterfaceTest(HttpServletRequest req, HttpServletResponse resp, AdapterParameter adapterParameter)
			throws Exception {
		// The finally block stops IP logging even when the test fails partway.
		LogManager.startIpLogging(req.getRemoteAddr());
		try {
			// InterfaceTest를 위한 TestingSession을 생성
			TestingSession testingSession = makeInterfaceTestParameter(adapterParameter, req);

			// InterfaceTest시에는 Context에 보관한다.
			TransactionContextBean.getInstance().setContext("-Test-TestingSession", testingSession);

			// TelegramHandler 분석
			String telegramHandler = adapterParameter.getAdapter().getTelegramHandler();
			// With a telegram handler configured, the handler is looked up by name and analyzes
			// the parameter itself. Otherwise transaction logging starts here and the event is
			// fixed to "request.read".
			if (null != telegramHandler) {
				TelegramHandler handler = (TelegramHandler) MessageBeans.SINGLETON.activityManager
						.getActivity(telegramHandler);
				handler.analyze(adapterParameter);
			} else {
				LogManager.startTransactionLogging();
				adapterParameter.setAdapterEvent("request.read");
			}

			AdapterManagerBean.onEvent(adapterParameter);

			// waitReply blocks at most 10 seconds. If no response is written by then, getReply
			// returns null and the HTTP body stays empty.
			if (TransactionContextBean.getInstance().isContext("-Test-ReplyEmulated"))
				testingSession.waitReply();

			// 응답은 TestingSession에서 가져온다.
			Object reply = testingSession.getReply();
			// A null reply writes nothing, so the client receives an empty body rather than a
			// serialized null.
			if (null != reply)
				resp.getOutputStream().write(SerializationUtils.serialize(reply));
		} finally {
			LogManager.stopIpLogging();
		}
	}

	protected TestingSession makeInterfaceTestParameter(AdapterParameter adapterParameter, HttpServletRequest req)
			throws Exception {
		// One Date serves as both the request start and end timestamp.
		Date current = new Date();
		// Created first because the connector, session, session id and remote address set below
		// all come from it.
		TestingSession testingSession = createTestingSession(req, adapterParameter.getAdapterId());

		// The adapter is resolved from the X-IGate-Adapter header value set in doPost.
		adapterParameter.setAdapter((Adapter) MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId()));
		adapterParameter.setConnector(testingSession.getConnector());
		adapterParameter.setSession(testingSession);
		adapterParameter.setSessionId(testingSession.getId());
		adapterParameter.setRemoteAddr(testingSession.getRemoteAddr());
		adapterParameter.setRequestStartTimestamp(current);
		adapterParameter.setRequestEndTimestamp(current);
		adapterParameter.setRequestData(getRequest(adapterParameter, req));

		return testingSession;
	}

	protected TestingSession createTestingSession(HttpServletRequest req, String adapterId) throws Exception {
		return new TestingSession(createTestingConnector(req, adapterId),
				((!StringUtils.isBlank(req.getRemoteHost()) && !req.getRemoteHost().equals(req.getRemoteAddr())
						? req.getRemoteHost()
						: "") + "/" + req.getRemoteAddr() + ":" + req.getRemotePort()),
				req.getRemoteAddr());
	}

	protected Connector createTestingConnector(HttpServletRequest req, String adapterId) throws Exception {
		// Every test connector shares the id "_TestCase_". Only the address, port and instance id
		// differ.
		return new TestingConnector("_TestCase_", req.getRemoteAddr(), req.getRemotePort(),
				IGateInstance.getInstance().getInstanceId());
	}

	protected Object getRequest(AdapterParameter adapterParameter, HttpServletRequest req) throws IOException {
		// ServletInput으로 부터 byte[]를 읽어들인다.
		int contentLength = req.getContentLength();
		// A negative content length means the length is unknown, so the stream is read to its end.
		// Otherwise exactly contentLength bytes are read, and commons-io throws if fewer arrive.
		// The bytes are then turned back into an object with Spring's SerializationUtils.
		return SerializationUtils.deserialize(0 > contentLength ? IOUtils.toByteArray(req.getInputStream())
				: IOUtils.toByteArray(req.getInputStream(), contentLength));
	}
}
