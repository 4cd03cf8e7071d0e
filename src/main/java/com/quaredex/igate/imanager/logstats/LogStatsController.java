/*
 * Serves log-statistics list pages and Excel exports under one URL prefix for twelve statistic
 * kinds: online, file and DB traffic, each broken down daily, per adapter, per interface and per
 * service. Each GET handler binds the search form, passes it with a kind key to
 * LogStatsService.logStatsList and puts the result into the model. Each POST handler runs the same
 * query and hands the list, the search form and the kind key to the injected LogStatsDownloadBean
 * along with the request and response. Shared state is inherited from DaoController: the service
 * set through setLogStatsService, the logger and the session used for audit logging.
 */
package com.quaredex.igate.imanager.logstats;

import com.quaredex.igate.repository.log.LogStats;
import com.quaredex.igate.repository.log.LogStatsPK;
import com.quaredex.imanager.controller.DaoController;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.Pagination;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Every handler path below is resolved relative to URI, so onlineDailyList is served at
 * /igate/logStatistics/onlineDailyList.
 */
@Controller
@RequestMapping(LogStatsController.URI)
public class LogStatsController extends DaoController<LogStatsPK, LogStats> {

	public static final String URI = "/igate/logStatistics";
	
	/**
	 * Resolved by type from the Spring context, which must hold exactly one LogStatsDownloadBean
	 * implementation or startup fails; every Excel handler delegates file creation to it.
	 */
	@Autowired
	protected LogStatsDownloadBean logStatsExcelBean;
	
	/**
	 * Setter injection hands the service to the inherited setService; every handler later casts
	 * the inherited service back to LogStatsService, so those casts depend on this being the
	 * service that was set.
	 */
	@Autowired
	public void setLogStatsService(LogStatsService logStatsService) {
		setService(logStatsService);
	}
	
	/**
	 * Online 일별 통계 조회
	 * 
	 * @param object
	 * @param bindingResult
	 * @param model
	 */
	@RequestMapping(path = "/onlineDailyList", method = RequestMethod.GET)
	public void dailyList(@ModelAttribute LogStats object, BindingResult bindingResult, Model model) {
		// The pager is built fresh per request and wraps the entire list the service returns; no
		// page number or size is read from the request here.
		Pagination<LogStats> pager = new Pagination<LogStats>();
		// online_daily is the kind key; it selects the statistic in the service and must match the
		// key used in generateExcelDaily so the page and its export agree.
		pager.setPage(((LogStatsService) service).logStatsList(object ,"online_daily"));
		// With a void return and no response argument, Spring derives the view name from the
		// request path, and the view reads the result under the key object.
		model.addAttribute("object", pager);
	}
	
	/**
	 * Online 일별 통계 Excel 파일 생성
	 * 
	 * @param request
	 * @param entity
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(path = "/generateExcelOnlineDaily", method = RequestMethod.POST)
	public void generateExcelDaily(HttpServletRequest request, @ModelAttribute LogStats entity, HttpServletResponse response) throws Exception {
		// The try block exists only to log a failure before it propagates, whether it comes from
		// the query or from building the file.
		try {
			if (logger.isInfoEnabled()) {
				// Guarded by isInfoEnabled so the JSON dump of the search form is built only when
				// it will be logged; {0} and {1} come from the session, {2} is the entity's simple
				// class name and {3} its JSON form.
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity));
			}
			
			// The query runs before downloadStats is called, so a failing query reaches the catch
			// before anything is handed to the bean; because the method takes the response and
			// returns void, Spring renders no view.
			this.logStatsExcelBean.downloadStats(request, response, "online_daily", entity, ((LogStatsService) service).logStatsList(entity, "online_daily"));
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.toString(), e);
			}
			
			// Rethrowing a caught Throwable compiles under throws Exception because Java's precise
			// rethrow limits e to what the try block can throw; Errors pass through unchanged
			// after logging.
			throw e;
		}
	}
	
	
	/**
	 * Online Adapter별 통계 조회
	 * 
	 * @param object
	 * @param bindingResult
	 * @param model
	 */
	@RequestMapping(path = "/onlineAdapterList", method = RequestMethod.GET)
	public void adapterList(@ModelAttribute LogStats object, BindingResult bindingResult, Model model) {
		// The BindingResult right after the form makes Spring record binding errors, such as an
		// unparsable field, instead of rejecting the request, so the query runs with whatever
		// fields did bind.
		Pagination<LogStats> pager = new Pagination<LogStats>();
		// online_adapter selects the per-adapter breakdown; the same key is passed in
		// generateExcelAdapter.
		pager.setPage(((LogStatsService) service).logStatsList(object ,"online_adapter"));
		model.addAttribute("object", pager);
	}
	
	/**
	 * Online Adapter별 통계 Excel 파일 생성
	 * 
	 * @param request
	 * @param entity
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(path = "/generateExcelOnlineAdapter", method = RequestMethod.POST)
	public void generateExcelAdapter(HttpServletRequest request, @ModelAttribute LogStats entity, HttpServletResponse response) throws Exception {
		try {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity));
			}
			
			// Same flow as the daily export, with online_adapter given both to the query and to
			// the bean so the file matches the list page.
			this.logStatsExcelBean.downloadStats(request, response, "online_adapter", entity, ((LogStatsService) service).logStatsList(entity, "online_adapter"));
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.toString(), e);
			}
			
			throw e;
		}
	}
	
	/**
	 * Online Interface별 통계 조회
	 * 
	 * @param object
	 * @param bindingResult
	 * @param model
	 */
	@RequestMapping(path = "/onlineInterfaceList", method = RequestMethod.GET)
	public void interfaceList(@ModelAttribute LogStats object, BindingResult bindingResult, Model model) {
		Pagination<LogStats> pager = new Pagination<LogStats>();
		// online_interface groups the online statistics per interface.
		pager.setPage(((LogStatsService) service).logStatsList(object ,"online_interface"));
		model.addAttribute("object", pager);
	}
	
	/**
	 * Online Interface별 통계 Excel 파일 생성
	 * 
	 * @param request
	 * @param entity
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(path = "/generateExcelOnlineInterface", method = RequestMethod.POST)
	public void generateExcelInterface(HttpServletRequest request, @ModelAttribute LogStats entity, HttpServletResponse response) throws Exception {
		try {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity));
			}
			
			// The key is passed twice, once to the query and once to the bean; both must change
			// together.
			this.logStatsExcelBean.downloadStats(request, response, "online_interface", entity, ((LogStatsService) service).logStatsList(entity, "online_interface"));
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.toString(), e);
			}
			
			throw e;
		}
	}
	
	
	/**
	 * Online Service별 통계 조회
	 * 
	 * @param object
	 * @param bindingResult
	 * @param model
	 */
	@RequestMapping(path = "/onlineServiceList", method = RequestMethod.GET)
	public void serviceList(@ModelAttribute LogStats object, BindingResult bindingResult, Model model) {
		Pagination<LogStats> pager = new Pagination<LogStats>();
		// online_service groups the online statistics per service.
		pager.setPage(((LogStatsService) service).logStatsList(object ,"online_service"));
		model.addAttribute("object", pager);
	}
	
	/**
	 * Online Service별 통계 Excel 파일 생성
	 * 
	 * @param request
	 * @param entity
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(path = "/generateExcelOnlineService", method = RequestMethod.POST)
	public void generateExcelService(HttpServletRequest request, @ModelAttribute LogStats entity, HttpServletResponse response) throws Exception {
		try {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity));
			}
			
			// Exports the online_service list; any exception is logged by the catch below and
			// rethrown to Spring.
			this.logStatsExcelBean.downloadStats(request, response, "online_service", entity, ((LogStatsService) service).logStatsList(entity, "online_service"));
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.toString(), e);
			}
			
			throw e;
		}
	}
	
	
	/**
	 * File 일별 통계 조회
	 * 
	 * @param object
	 * @param bindingResult
	 * @param model
	 */
	@RequestMapping(path = "/fileDailyList", method = RequestMethod.GET)
	public void fileDailyList(@ModelAttribute LogStats object, BindingResult bindingResult, Model model) {
		Pagination<LogStats> pager = new Pagination<LogStats>();
		// file_daily switches from online to file traffic with the same search form type,
		// LogStats.
		pager.setPage(((LogStatsService) service).logStatsList(object ,"file_daily"));
		model.addAttribute("object", pager);
	}
	
	/**
	 * File 일별 통계 Excel 파일 생성
	 * 
	 * @param request
	 * @param entity
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(path = "/generateExcelFileDaily", method = RequestMethod.POST)
	public void generateExcelFileDaily(HttpServletRequest request, @ModelAttribute LogStats entity, HttpServletResponse response) throws Exception {
		try {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity));
			}
			
			// Uses the file_daily key that fileDailyList uses, so the export repeats the query
			// behind that page.
			this.logStatsExcelBean.downloadStats(request, response, "file_daily", entity, ((LogStatsService) service).logStatsList(entity, "file_daily"));
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.toString(), e);
			}
			
			throw e;
		}
	}
	
	
	/**
	 * File Adapter별 통계 조회
	 * 
	 * @param object
	 * @param bindingResult
	 * @param model
	 */
	@RequestMapping(path = "/fileAdapterList", method = RequestMethod.GET)
	public void fileAdapterList(@ModelAttribute LogStats object, BindingResult bindingResult, Model model) {
		Pagination<LogStats> pager = new Pagination<LogStats>();
		// file_adapter groups file statistics per adapter.
		pager.setPage(((LogStatsService) service).logStatsList(object ,"file_adapter"));
		model.addAttribute("object", pager);
	}
	
	/**
	 * File Adapter별 통계 Excel 파일 생성
	 * 
	 * @param request
	 * @param entity
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(path = "/generateExcelFileAdapter", method = RequestMethod.POST)
	public void generateExcelFileAdapter(HttpServletRequest request, @ModelAttribute LogStats entity, HttpServletResponse response) throws Exception {
		try {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity));
			}
			
			// Exports the file_adapter list with the same search form the user submitted.
			this.logStatsExcelBean.downloadStats(request, response, "file_adapter", entity, ((LogStatsService) service).logStatsList(entity, "file_adapter"));
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.toString(), e);
			}
			
			throw e;
		}
	}
	
	/**
	 * File Interface별 통계 조회
	 * 
	 * @param object
	 * @param bindingResult
	 * @param model
	 */
	@RequestMapping(path = "/fileInterfaceList", method = RequestMethod.GET)
	public void fileInterfaceList(@ModelAttribute LogStats object, BindingResult bindingResult, Model model) {
		Pagination<LogStats> pager = new Pagination<LogStats>();
		// file_interface groups file statistics per interface.
		pager.setPage(((LogStatsService) service).logStatsList(object ,"file_interface"));
		model.addAttribute("object", pager);
	}
	
	/**
	 * File Interface별 통계 Excel 파일 생성
	 * 
	 * @param request
	 * @param entity
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(path = "/generateExcelFileInterface", method = RequestMethod.POST)
	public void generateExcelFileInterface(HttpServletRequest request, @ModelAttribute LogStats entity, HttpServletResponse response) throws Exception {
		try {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity));
			}
			
			// Pairs with fileInterfaceList through the shared file_interface key.
			this.logStatsExcelBean.downloadStats(request, response, "file_interface", entity, ((LogStatsService) service).logStatsList(entity, "file_interface"));
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.toString(), e);
			}
			
			throw e;
		}
	}
	
	
	/**
	 * File Service별 통계 조회
	 * 
	 * @param object
	 * @param bindingResult
	 * @param model
	 */
	@RequestMapping(path = "/fileServiceList", method = RequestMethod.GET)
	public void fileServiceList(@ModelAttribute LogStats object, BindingResult bindingResult, Model model) {
		Pagination<LogStats> pager = new Pagination<LogStats>();
		// file_service groups file statistics per service.
		pager.setPage(((LogStatsService) service).logStatsList(object ,"file_service"));
		model.addAttribute("object", pager);
	}
	
	/**
	 * File Service별 통계 Excel 파일 생성
	 * 
	 * @param request
	 * @param entity
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(path = "/generateExcelFileService", method = RequestMethod.POST)
	public void generateExcelFileService(HttpServletRequest request, @ModelAttribute LogStats entity, HttpServletResponse response) throws Exception {
		try {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity));
			}
			
			// Exports the file_service list; the logging above runs before the query, so an export
			// attempt is recorded even if it fails.
			this.logStatsExcelBean.downloadStats(request, response, "file_service", entity, ((LogStatsService) service).logStatsList(entity, "file_service"));
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.toString(), e);
			}
			
			throw e;
		}
	}
	
	/**
	 * DB 일별 통계 조회
	 * 
	 * @param object
	 * @param bindingResult
	 * @param model
	 */
	@RequestMapping(path = "/dbDailyList", method = RequestMethod.GET)
	public void dbDailyList(@ModelAttribute LogStats object, BindingResult bindingResult, Model model) {
		Pagination<LogStats> pager = new Pagination<LogStats>();
		// db_daily switches to DB traffic, again with the LogStats search form.
		pager.setPage(((LogStatsService) service).logStatsList(object ,"db_daily"));
		model.addAttribute("object", pager);
	}
	
	/**
	 * DB 일별 통계 Excel 파일 생성
	 * 
	 * @param request
	 * @param entity
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(path = "/generateExcelDbDaily", method = RequestMethod.POST)
	public void generateExcelDbDaily(HttpServletRequest request, @ModelAttribute LogStats entity, HttpServletResponse response) throws Exception {
		try {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity));
			}
			
			// Uses the db_daily key that dbDailyList uses.
			this.logStatsExcelBean.downloadStats(request, response, "db_daily", entity, ((LogStatsService) service).logStatsList(entity, "db_daily"));
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.toString(), e);
			}
			
			throw e;
		}
	}
	
	
	/**
	 * DB Adapter별 통계 조회
	 * 
	 * @param object
	 * @param bindingResult
	 * @param model
	 */
	@RequestMapping(path = "/dbAdapterList", method = RequestMethod.GET)
	public void dbAdapterList(@ModelAttribute LogStats object, BindingResult bindingResult, Model model) {
		Pagination<LogStats> pager = new Pagination<LogStats>();
		// db_adapter groups DB statistics per adapter.
		pager.setPage(((LogStatsService) service).logStatsList(object ,"db_adapter"));
		model.addAttribute("object", pager);
	}
	
	/**
	 * DB Adapter별 통계 Excel 파일 생성
	 * 
	 * @param request
	 * @param entity
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(path = "/generateExcelDbAdapter", method = RequestMethod.POST)
	public void generateExcelDbAdapter(HttpServletRequest request, @ModelAttribute LogStats entity, HttpServletResponse response) throws Exception {
		try {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity));
			}
			
			// Pairs with dbAdapterList through the db_adapter key.
			this.logStatsExcelBean.downloadStats(request, response, "db_adapter", entity, ((LogStatsService) service).logStatsList(entity, "db_adapter"));
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.toString(), e);
			}
			
			throw e;
		}
	}
	
	/**
	 * DB Interface별 통계 조회
	 * 
	 * @param object
	 * @param bindingResult
	 * @param model
	 */
	@RequestMapping(path = "/dbInterfaceList", method = RequestMethod.GET)
	public void dbInterfaceList(@ModelAttribute LogStats object, BindingResult bindingResult, Model model) {
		Pagination<LogStats> pager = new Pagination<LogStats>();
		// db_interface groups DB statistics per interface.
		pager.setPage(((LogStatsService) service).logStatsList(object ,"db_interface"));
		model.addAttribute("object", pager);
	}
	
	/**
	 * DB Interface별 통계 Excel 파일 생성
	 * 
	 * @param request
	 * @param entity
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(path = "/generateExcelDbInterface", method = RequestMethod.POST)
	public void generateExcelDbInterface(HttpServletRequest request, @ModelAttribute LogStats entity, HttpServletResponse response) throws Exception {
		try {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity));
			}
			
			// Exports the db_interface list the same way as every other kind.
			this.logStatsExcelBean.downloadStats(request, response, "db_interface", entity, ((LogStatsService) service).logStatsList(entity, "db_interface"));
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.toString(), e);
			}
			
			throw e;
		}
	}
	
	
	/**
	 * DB Service별 통계 조회
	 * 
	 * @param object
	 * @param bindingResult
	 * @param model
	 */
	@RequestMapping(path = "/dbServiceList", method = RequestMethod.GET)
	public void dbServiceList(@ModelAttribute LogStats object, BindingResult bindingResult, Model model) {
		Pagination<LogStats> pager = new Pagination<LogStats>();
		// db_service groups DB statistics per service; it is the last of the twelve kind keys used
		// here.
		pager.setPage(((LogStatsService) service).logStatsList(object ,"db_service"));
		model.addAttribute("object", pager);
	}
	
	/**
	 * DB Service별 통계 Excel 파일 생성
	 * 
	 * @param request
	 * @param entity
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(path = "/generateExcelDbService", method = RequestMethod.POST)
	public void generateExcelDbService(HttpServletRequest request, @ModelAttribute LogStats entity, HttpServletResponse response) throws Exception {
		try {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity));
			}
			
			// Pairs with dbServiceList through the db_service key; a new kind needs both a list
			// handler and an export handler with one shared key.
			this.logStatsExcelBean.downloadStats(request, response, "db_service", entity, ((LogStatsService) service).logStatsList(entity, "db_service"));
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.toString(), e);
			}
			
			// The exception is logged here and rethrown, so Spring's own error handling still
			// decides the response.
			throw e;
		}
	}
	
	
}
