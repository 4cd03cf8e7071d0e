/*
 * Serves the monitoring dashboard under the path in URI. Each GET, POST, PUT and DELETE handler
 * calls DashBoardService and puts the result into the model as "object", or, if anything is
 * thrown, puts the value from unwrapThrowable in as "error". Callers therefore read these model
 * keys rather than get an HTTP error. The Excel export works differently: DashBoardExcelBean
 * builds the workbook bytes, the handler writes them straight to the response as a download, and
 * failures are logged and rethrown instead of being put in the model.
 */
package com.quaredex.igate.imanager.monitoring.dashboard;

import com.fasterxml.jackson.core.JsonEncoding;
import com.quaredex.igate.repository.meta.MonitorContainer;
import com.quaredex.imanager.controller.BaseController;

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * 모니터링 대쉬보드 컨트롤러 클래스
 * </pre>
 */
@Controller
@RequestMapping(DashBoardController.URI)
public class DashBoardController extends BaseController {
	/**
	 * Base path for every mapping below, also used by the class-level RequestMapping.
	 */
	public static final String URI = "/igate/monitoring/dashboard";
	
	/**
	 * Builds the xlsx bytes for generateExcelChart.
	 */
	@Autowired
	private DashBoardExcelBean dashBoardExcelBean;
	
	@Autowired
	private DashBoardService dashBoardService;

	/**
	 * Returns void, so only the model is filled here and Spring resolves the view. The same catch
	 * pattern below turns any Throwable, errors included, into an "error" entry.
	 */
	@GetMapping
	public void main(Model model) {
		try {
			model.addAttribute("object", dashBoardService.getMonitorUrl());
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}
	
	@GetMapping(path = "/perfItem")
	public void getPerfItem(Model model) throws Exception {
		try {
			model.addAttribute("object", dashBoardService.getPerfItem());
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	/**
	 * Gathers six target lists from separate service calls into one map. If any call throws, the
	 * map is dropped and only "error" is set, so the caller gets all six lists or none.
	 */
	@GetMapping(path = "/targetInfo")
	public void getTargetInfo(Model model) throws Exception {
		try {
			Map<String, Object> rtnMap = new HashMap<String, Object>();
			rtnMap.put("instanceList", dashBoardService.getTargetInstanceInfo());
			rtnMap.put("adapterList", dashBoardService.getTargetAdapterInfo());
			rtnMap.put("connectorList", dashBoardService.getTargetConnectorInfo());
			rtnMap.put("queueList", dashBoardService.getTargetQueueInfo());
			rtnMap.put("threadList", dashBoardService.getTargetThreadInfo());
			rtnMap.put("externalLineList", dashBoardService.getTargetExternalLineInfo());
			model.addAttribute("object", rtnMap);
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}
	
	/**
	 * containerId is a required request parameter, so a request without it is rejected before this
	 * body runs.
	 */
	@GetMapping(path = "/user")
	public void getUser(@RequestParam("containerId") String containerId,Model model) throws Exception {
		try {
			model.addAttribute("object", dashBoardService.getUsers(containerId));
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}
	
	@GetMapping(path = "/container")
	public void getContainer(Model model) throws Exception {
		try {
			model.addAttribute("object", dashBoardService.getContainers());
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}
	
	/**
	 * The BindingResult must directly follow the MonitorContainer parameter so that Spring passes
	 * binding errors to the service instead of failing the request.
	 */
	@PostMapping(path = "/container")
	public void saveContainer(@ModelAttribute MonitorContainer entity, BindingResult bindingResult,Model model) throws Exception {
		try {
			model.addAttribute("object", dashBoardService.saveContainer(entity, bindingResult));
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}
	
	@PutMapping(path = "/container")
	public void updateContainer(@ModelAttribute MonitorContainer entity, BindingResult bindingResult,Model model) throws Exception {
		try {
			model.addAttribute("object", dashBoardService.updateContainer(entity, bindingResult));
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}
	
	/**
	 * On success nothing is added to the model, so the absence of "error" is the only sign that
	 * the delete worked.
	 */
	@DeleteMapping(path = "/container")
	public void deleteContainer(@ModelAttribute MonitorContainer entity,Model model) throws Exception {
		try {
			dashBoardService.deleteContainer(entity);
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}
	
	/**
	 * The entity is bound from query parameters, and the service's answer is returned as "object".
	 */
	@GetMapping(path = "existEqualsContainerName")
	public void existEqualsContainerName(@ModelAttribute MonitorContainer entity, Model model) throws Exception {
		try {
			model.addAttribute("object", dashBoardService.existEqualsContainerName(entity));
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}
		
	/**
	 * Writes the file itself and returns no model data; excelData holds every request parameter,
	 * including the fileName and those read by DashBoardExcelBean.
	 */
	@PostMapping(path = "/generateExcelChart")
    public void generateExcelChart(final @RequestParam HashMap excelData, final HttpServletRequest request,
            final HttpServletResponse response, final Model model) throws Exception {
        try {
            byte[] requestByte = null;
            
            // Name is timestamp, then the client's fileName, then a random UUID, so two exports in
            // the same second still get different names; hh is the 12-hour hour field.
            final String fileName = FastDateFormat.getInstance("yyyy-MM-dd hh-mm-ss")
            		 .format(new Timestamp(System.currentTimeMillis()))+"_"
            		 +(String)excelData.get("fileName")+"_"+UUID.randomUUID().toString()+".xlsx";
            
            requestByte = dashBoardExcelBean.generateExcel(request,excelData);
            response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            // Sends both a plain filename and an RFC 5987 filename* in UTF-8. URLEncoder turns
            // spaces into '+', which this header does not decode, so they become %20; "CPU Usage"
            // is sent as "CPU%20Usage".
            response.setHeader("Content-Disposition", "attachment; filename=\"" 
                    + fileName + "\"; filename*=UTF-8''"
                    + URLEncoder.encode(fileName, JsonEncoding.UTF8.getJavaName())
                    .replaceAll("\\+", "%20"));
            // The whole workbook is already in memory, so it is written in one call and flushed to
            // commit the response.
            response.setContentType("application/octet-stream");
            response.getOutputStream().write(requestByte);
            response.flushBuffer();
        } catch (Throwable th) {
            // Logs with the stack trace, then rethrows so the request fails rather than sending a
            // partial file.
            if (logger.isErrorEnabled()) {
                logger.error(th.toString(), th);
            }
            throw th;
        }
    }
}
