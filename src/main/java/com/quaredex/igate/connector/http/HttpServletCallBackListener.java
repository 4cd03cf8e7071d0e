/*
 * Turns a servlet request/response pair into an AdapterParameter and hands it to the inbound
 * connector. The client address comes from the first hop of a Forwarded header, or else from
 * X-Forwarded-For, or else from the socket. Any failure is logged and passed to ExceptionManager.
 * It then becomes an HTTP error status or is rethrown in a type the servlet container accepts.
 */
package com.quaredex.igate.connector.http;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.CallBackConnectorListener;
import com.quaredex.igate.connector.InBoundConnector;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.session.http.IGateHttpResponseException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * 
 * HTTP Servlet 을 위한 인바운드(요청) 커넥터 콜백 리스너 클래스
 *
 */
public class HttpServletCallBackListener implements CallBackConnectorListener {
	protected final InBoundConnector inBoundConnector;
	protected final Log logger;

	public HttpServletCallBackListener(InBoundConnector inBoundConnector) {
		this.inBoundConnector = inBoundConnector;
		this.logger = inBoundConnector.getLogger();
	}

	@Override
	public Object onCallBack(Object... args) throws Exception {
		// Callers must pass the request at args[0] and the response at args[1]; a wrong type
		// throws ClassCastException before the try block, so it is neither logged nor turned into
		// a reply.
		HttpServletRequest httpServletRequest = (HttpServletRequest) args[0];
		HttpServletResponse httpServletResponse = (HttpServletResponse) args[1];
		// Declared outside the try so that makeReply receives null when makeAdapterParameter
		// itself was the step that failed.
		AdapterParameter adapterParameter = null;
		try {
			adapterParameter = makeAdapterParameter(httpServletRequest, httpServletResponse);
			inBoundConnector.executeAdapter(adapterParameter);
		} catch (Throwable th) {
			// 예외 핸들링
			if (logger.isErrorEnabled()) {
				logger.error(th.getMessage(), th);
			}
			ExceptionManager.handleException(th);

			// 예외 처리 및 에러 응답
			makeReply(httpServletRequest, httpServletResponse, adapterParameter, th);
		}
		// Always returns null; any reply goes through the response object carried in the
		// parameter.
		return null;
	}

	/**
	 * 요청 객체(HttpServletRequest)와 응답 객체(HttpServletResponse)로
	 * AdapterParameter 객체를 만들어 반환하는 메소드
	 * (Forwarded / X-Forwarded-For 헤더가 있으면 그 값을 원격 주소로 사용)
	 * 
	 * @param httpServletRequest
	 * @param httpServletResponse
	 * @return AdapterParameter 객체
	 * @throws ServletException
	 * @throws IOException
	 */
	protected AdapterParameter makeAdapterParameter(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
			throws ServletException, IOException {
		AdapterParameter adapterParameter = new AdapterParameter();
		// The socket address is the default; it is overwritten only when a forwarding header
		// yields a usable value.
		adapterParameter.setRemoteAddr(httpServletRequest.getRemoteAddr());
		String forwarded = httpServletRequest.getHeader("Forwarded");
		if (null != forwarded) {
			String client = null;
			for (String sub : forwarded.split(",")[0].trim().split(";")) {
				if (sub.toLowerCase().startsWith("for=")) {
					client = sub.substring(4);
					break;
				}
			}
			if (null != client) {
				int start, end;
				// Quotes are stripped from the first quote to the last, or to the end if only one
				// exists; the example becomes [2001:db8::1]:4711.
				if (0 <= (start = client.indexOf('"'))) {
					if (0 < (end = client.lastIndexOf('"'))) {
						client = client.substring(start + 1, end);
					} else {
						client = client.substring(start + 1);
					}
				}
				if (0 <= (start = client.indexOf('['))) {
					if (0 < (end = client.lastIndexOf(']'))) {
						client = client.substring(start + 1, end);
					} else {
						client = client.substring(start + 1);
					}
				} else if (0 <= (start = client.indexOf(':'))) {
					client = client.substring(0, start);
				}
				// A blank result, such as for="", leaves the socket address in place.
				if (!StringUtils.isBlank(client)) {
					adapterParameter.setRemoteAddr(client);
				}
			}
		} else if (null != (forwarded = httpServletRequest.getHeader("X-Forwarded-For"))) {
			adapterParameter.setRemoteAddr(forwarded.split(",")[0].trim());
		}

		adapterParameter.setRequestData(httpServletRequest);
		adapterParameter.setResponseData(httpServletResponse);
		adapterParameter.setResponseSync(true);

		return adapterParameter;
	}

	/**
	 * 예외 처리 및 에러 응답 메소드
	 * 
	 * @param httpServletRequest
	 * @param httpServletResponse
	 * @param adapterParameter
	 * @param th
	 * @throws Exception
	 */
	protected void makeReply(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, AdapterParameter adapterParameter,
			Throwable th) throws Exception {
		// An IGateHttpResponseException becomes an error status with an optional message and is
		// not rethrown. Once the response is committed, the status can no longer be changed, so
		// nothing is sent.
		if (th instanceof IGateHttpResponseException) {
			if (!httpServletResponse.isCommitted()) {
				String message = ((IGateHttpResponseException) th).getResponseMessage();
				if (StringUtils.isBlank(message)) {
					httpServletResponse.sendError(((IGateHttpResponseException) th).getResponseCode());
				} else {
					httpServletResponse.sendError(((IGateHttpResponseException) th).getResponseCode(), message);
				}
			}
			return;
		}
		// Other throwables are rethrown unchanged when their type fits this method's signature;
		// any other checked throwable is wrapped in a ServletException.
		if (th instanceof ServletException) {
			throw (ServletException) th;
		}
		if (th instanceof IOException) {
			throw (IOException) th;
		}
		if (th instanceof RuntimeException) {
			throw (RuntimeException) th;
		}
		if (th instanceof Error) {
			throw (Error) th;
		}
		throw new ServletException(th);
	}
}
