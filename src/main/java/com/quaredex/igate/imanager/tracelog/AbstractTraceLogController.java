/*
 * Generic web handlers for trace log entries of type T. Each handler binds the request into a
 * trace log and asks the trace log service for data. The answer is a binary download, a dump or
 * record placed in the model, or an Excel export that the injected download bean writes from the
 * service's query results. Bodies become bytes through convertToBytes, which may look up the
 * adapter's charset, and records become a JSON tree through convertToGrid.
 */
package com.quaredex.igate.imanager.tracelog;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quaredex.igate.imanager.adapter.AdapterService;
import com.quaredex.igate.repository.log.AbstractTraceLog;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.igate.repository.meta.Adapter;
import org.springframework.util.SerializationUtils;
import com.quaredex.imanager.controller.LogController;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@SuppressWarnings("serial")
public class AbstractTraceLogController<T extends AbstractTraceLog> extends LogController<LogPK, T> {
	public static final String URI = "/igate/traceLog";

	@Autowired
	protected AdapterService adapterService;
	@Autowired
	protected TraceLogDownloadBean<T> traceLogDownload;

	/**
	 * The handlers cast the inherited service back to AbstractTraceLogService to reach its trace
	 * log methods, and this setter is what makes that cast hold.
	 */
	@Autowired
	public void setTraceLogService(AbstractTraceLogService traceLogService) {
		this.setService(traceLogService);
	}

	/**
	 * 바이너리 로그 본문 다운로드
	 * 
	 * @param T traceLog 메시지 로그
	 * @throws IOException
	 */
	@RequestMapping(path = "/body", method = RequestMethod.GET)
	public void getBody(@ModelAttribute T traceLog, BindingResult result, HttpServletResponse response)
			throws IOException {
		byte[] body;
		// Fetching and converting happen before any header is set, so a failure gives a plain 503
		// rather than a partial attachment.
		try {
			body = convertToBytes(traceLog, ((AbstractTraceLogService) service).getBody(traceLog));
		} catch (Throwable cause) {
			if (logger.isWarnEnabled())
				logger.warn(cause.getMessage(), cause);

			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
		}

		// Non-blank ids, then the log time and the log id, are joined by dashes. For example,
		// transaction id TX, a blank message id, log time D and log id 7 give TX-D-7.dat.
		StringBuffer buffer = new StringBuffer();
		if (!StringUtils.isBlank(traceLog.getTransactionId())) {
			buffer.append(traceLog.getTransactionId());
			buffer.append('-');
		}
		if (!StringUtils.isBlank(traceLog.getMessageId())) {
			buffer.append(traceLog.getMessageId());
			buffer.append('-');
		}
		buffer.append(traceLog.getPk().getLogDateTime());
		buffer.append('-');
		buffer.append(traceLog.getPk().getLogId());
		buffer.append(".dat");
		String fileName = buffer.toString();

		response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		// filename* carries the UTF-8 percent-encoded name. URLEncoder writes spaces as plus
		// signs, so a b.dat would become a+b.dat, and the replace turns that into a%20b.dat.
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"; filename*=UTF-8''"
				+ URLEncoder.encode(fileName, JsonEncoding.UTF8.getJavaName()).replaceAll("\\+", "%20"));
		response.setContentType("application/octet-stream");
		response.setContentLength(body.length);

		ServletOutputStream out = response.getOutputStream();
		out.write(body);
		out.flush();
	}

	/**
	 * 로그 덤프 확인
	 * 
	 * @param T traceLog 메시지 로그
	 */
	@RequestMapping(path = "/dump", method = RequestMethod.GET)
	public void getDump(@ModelAttribute T traceLog, BindingResult result, Model model) {
		// Errors go into the model instead of being thrown, so the view still renders.
		try {
			model.addAttribute("response", ((AbstractTraceLogService) service).getDump(traceLog));
		} catch (Throwable cause) {
			model.addAttribute("error", unwrapThrowable(cause));
		}
	}

	/**
	 * 로그 기록 확인
	 * 
	 * @param T traceLog 메시지 로그
	 */
	@RequestMapping(path = "/record", method = RequestMethod.GET)
	public void getRecord(@ModelAttribute T traceLog, BindingResult result, Model model) throws Exception {
		try {
			String record = ((AbstractTraceLogService) service).getRecord(traceLog);
			// A null record sets the object attribute to null and never reaches the JSON parser.
			model.addAttribute("object", null != record ? convertToGrid(traceLog, record) : null);
		} catch (Throwable cause) {
			model.addAttribute("error", unwrapThrowable(cause));
		}
	}

	/**
	 * Excel로 내보내기
	 * 
	 * @param traceLog 메시지 로그
	 */
	@RequestMapping(path = "/exportExcel", method = RequestMethod.POST)
	public void exportExcel(HttpServletRequest request, @ModelAttribute T traceLog, HttpServletResponse response)
			throws Exception {
		try {
			// The criteria are unformalized before both the audit entry and the query, so the
			// logged JSON matches what list receives.
			service.unformalize(traceLog);

			if (logger.isInfoEnabled())
				MessageLog.info(logger, "IMC00037",
						"[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(),
						httpSession.getRemote(), traceLog.getClass().getSimpleName(),
						JsonMarshaller.dumpObject(traceLog));
			traceLogDownload.downloadFile(request, response, traceLog, ((AbstractTraceLogService) service).list(traceLog));
		} catch (Throwable cause) {
			if (logger.isErrorEnabled())
				logger.error(cause.toString(), cause);

			throw cause;
		}
	}

	/**
	 * Byte arrays pass through unchanged. Strings are encoded with the adapter's charset, or with
	 * UTF-8 when the adapter is not found or its charset is blank. Null gives an empty array, and
	 * anything else is Java-serialized.
	 */
	protected byte[] convertToBytes(T traceLog, Object target) {
		if (target instanceof byte[])
			return (byte[]) target;
		else if (target instanceof String) {
			Adapter mAdapter = adapterService.get(traceLog.getAdapterId());
			return ((String) target).getBytes(
					(null == mAdapter || StringUtils.isBlank(mAdapter.getCharset())) ? StandardCharsets.UTF_8
							: Charset.forName(mAdapter.getCharset()));
		} else if (null == target)
			return new byte[0];

		return SerializationUtils.serialize(target);
	}

	@SuppressWarnings("unchecked")
	protected Object convertToGrid(T traceLog, String record) throws Exception {
		return new ObjectMapper().readTree(record);
	}
}
