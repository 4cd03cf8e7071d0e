package com.quaredex.igate.session.http;

import com.quaredex.igate.connector.CallBackListenerManager;
import com.quaredex.igate.connector.ICallBackListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Http 서블릿
 * 지원하는 메소드(기본값 POST)의 요청을 커넥터 ID에 해당하는 콜백리스너로 전달한다.
 * 
 * @see javax.servlet.http.HttpServlet
 * 
 *
 */
public class HttpServlet extends javax.servlet.http.HttpServlet {
	
	/** 직렬화버전UID */
	private static final long serialVersionUID = -6120626412026100124L;
	
	/** 메소드 집합 */
	protected Set<String> methodSet;
	
	/* Public Methods */
	
	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// 지원하는 메소드명칭을 설정한다.
		this.methodSet = new HashSet<String>();
		String methods = this.getInitParameter("Methods");
		if (null != methods) {
			// Names are added exactly as written, so spaces after commas become part of the method
			// name and will not match the request method.
			for (String method : methods.split(",")) this.methodSet.add(method);
		} else {
			// When no Methods parameter is set, only POST is routed to the listener.
			this.methodSet.add("POST");
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doOptions(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// OPTIONS is always listed first, followed by the configured methods in set order.
		StringBuffer sb = new StringBuffer("OPTIONS");
		for (String method : this.methodSet) {
			sb.append(", ").append(method);
		}
		
		String methods = sb.toString();
		
		// 지원하는 메소드를 HTTP 헤더에 설정한다. ("Allow")
		resp.setHeader("Allow", methods);
		resp.setHeader("Access-Control-Allow-Methods", methods);
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Configured methods go to the listener; other methods get the servlet's standard
		// handling, which includes doOptions.
		if (this.methodSet.contains(req.getMethod())) {
			try {
				this.executeService(req, resp);
			} catch (Throwable th) {
				th.printStackTrace(System.err);
				// Checked exceptions the signature allows, along with unchecked ones, are rethrown
				// as they are; anything else is wrapped in a ServletException.
				if (th instanceof ServletException) throw (ServletException)th;
				if (th instanceof IOException) throw (IOException)th;
				if (th instanceof RuntimeException) throw (RuntimeException)th;
				if (th instanceof Error) throw (Error)th;
				throw new ServletException(th);
			} 
		} else {
			super.service(req, resp);
		}
	}
	
	/**
	 * 실제수행부분이다.
	 * 
	 * @param req HttpServletRequest
	 * @param resp HttpServletResponse
	 * @throws Exception 비지니스로직 예외
	 */
	protected void executeService(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String connectorId = this.getConnectorId(req);
		ICallBackListener callBackListener;
		try {
			callBackListener = CallBackListenerManager.getListener(connectorId);
		} catch (NameNotFoundException e) {
			// With no listener registered under the connector ID, the client receives 503 and
			// nothing further runs.
			resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}
		callBackListener.onCallBack(req, resp);
	}
	
	/**
	 * 커넥터 ID를 얻는다.
	 * 
	 * @param req HttpServletRequest
	 * @return 커넥터 ID
	 * @throws ServletException 서블릿 예외
	 * @throws IOException IO 예외
	 */
	protected String getConnectorId(HttpServletRequest req) throws ServletException, IOException {
		// By default the connector ID comes from the servlet's init parameter, so every request
		// goes to one listener; subclasses may derive it from the request instead.
		return this.getInitParameter("ConnectorId");
	}
}
