/*
 * Handles Calendar metadata requests at /igate/calendar and its popup path, adding Excel export
 * and import to the generic MetaController. Export lists the calendars that match the posted
 * filter, reloads each one by key and hands them to CalendarDownloadBean to write the response.
 * Import parses the uploaded file through CalendarUploadBean. Through the shared service, it then
 * updates each parsed calendar whose id is already stored and inserts the others.
 */
package com.quaredex.igate.imanager.calendar;

import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.igate.repository.meta.Calendar;
import com.quaredex.imanager.controller.MetaController;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = {CalendarController.URI, CalendarController.POPUPURI})
public class CalendarController extends MetaController<String, Calendar> {

    public static final String URI = "/igate/calendar";

    public static final String POPUPURI = URI + "/popup";

    @Autowired
    protected JmxProxyFactory jmxProxyFactory;

    // Spring supplies the implementation, which receives the request, the response, the filter and
    // the fully loaded calendars to write the export.
    @Autowired
    protected CalendarDownloadBean calendarExcel;
    
    // Parses the uploaded file into Calendar objects for the import endpoint.
    @Autowired
    protected CalendarUploadBean homeService;
    
    public CalendarController() {
        super("CalendarEditor");
    }

    @Autowired
    public void setCalendarService(CalendarService calendarService) {
        setService(calendarService);
    }
    
    @RequestMapping(value = "/exportList", method = RequestMethod.POST)
    public void exportExcel(HttpServletRequest servletRequest, @ModelAttribute Calendar entity, HttpServletResponse response) throws Exception {
        try {
            // Runs the service's unformalize step on the posted filter before the filter is logged
            // and used as the list criteria.
            service.unformalize(entity);
            if (logger.isInfoEnabled()) {
                MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", new Object[] {httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(),
                        JsonMarshaller.dumpObject(entity)});
            }

            // Each listed calendar is read again through get with its key. The exporter therefore
            // receives entities as get returns them, not the list results, at the cost of one
            // extra lookup per row.
            List<Calendar> calendars = service.list(entity);
            List<Calendar> calendars2 = new LinkedList<>();
            for (Calendar calendar : calendars) {
                calendars2.add(service.get(service.getKey(calendar)));
            }
            calendarExcel.downloadFile(servletRequest, response, entity, calendars2);
        } catch (Throwable th) {
            // Logs the failure and rethrows it, so the caller still sees it.
            if (logger.isErrorEnabled()) logger.error(th.toString(), th);
            throw th;
        }

    }
    
    @RequestMapping(value = "/importList", method = RequestMethod.POST)
	public void ExcelUp(@RequestParam("uploadFile") MultipartFile uploadFile, HttpServletRequest req, HttpServletResponse rep, @ModelAttribute Calendar entity) throws IOException {
    	try {
    		// Parse the upload first; a parse failure ends up in the catch below and the request
    		// returns an error response.
    		List<Calendar> excelCalendar = homeService.getExcelUpload(uploadFile);
    		service.unformalize(entity);
    		if (logger.isInfoEnabled()) {
    			MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", new Object[] {httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(),
                        JsonMarshaller.dumpObject(entity)});
    		}

    		// These are the ids stored before the import starts. A row whose id is found here goes
    		// straight to update.
    		List<Calendar> baseCalendar = service.list(entity);
    		List<String> result = new ArrayList<String>(baseCalendar.size());
    		for( int i = 0 ; i < baseCalendar.size(); i++){
    			result.add(baseCalendar.get(i).getCalendarId());
    		}

			for( int i = 0; i < excelCalendar.size(); i++){ 
				Calendar calendar = excelCalendar.get(i);
	 			if(result.contains(calendar.getCalendarId())){
	 				update(calendar, req, rep);
	 			}else{
	 				// For a row missing from the first snapshot, the list is read again. A
	 				// calendar inserted by an earlier row of the same file is then updated instead
	 				// of inserted twice. For example, two rows with id HOL give one insert
	 				// followed by one update.
	 				List<Calendar> afterBaseCalendar = service.list(entity);
	 				ArrayList<String> afterResult = new ArrayList<String>();
	 				for( int k = 0 ; k < afterBaseCalendar.size(); k++){
	 					afterResult.add(afterBaseCalendar.get(k).getCalendarId());
	 				}
	 				if(afterResult.contains(calendar.getCalendarId())){
	 					update(calendar, req, rep);
	 				}else{
		 				insert(calendar, req, rep);
	 				}
	 			} 
			}
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IMC00037", "[IMC00037] export the {2} to Excel by {0} at {1} : {3}", new Object[] {httpSession.getUserId(), httpSession.getRemote()});
			}
	
    	} catch (Throwable th) {
            // Errors are logged and reported to the client as a server error, so an import that
            // stopped part way is not taken as success.
            if (logger.isErrorEnabled()) logger.error(th.toString(), th);
            rep.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
 
    }

    // Inserts one imported row. Any failure is logged and swallowed, so the loop moves on to the
    // next row and the request does not see the error.
    public void insert(Calendar calendar, HttpServletRequest req, HttpServletResponse rep) {
    	 try {
    		 service.insert(calendar);
         } catch (Throwable th) {
             if (logger.isErrorEnabled()) logger.error(th.toString(), th);
         }
		
	}

    // Updates one imported row, passing the same object as both arguments of service.update.
    // Failures are logged and swallowed, as in insert.
    public void update(Calendar calendar, HttpServletRequest req, HttpServletResponse rep) {
		 try {
    		 service.update(calendar, calendar);
         } catch (Throwable th) {
             if (logger.isErrorEnabled()) logger.error(th.toString(), th);
         }
		
	}

}
