package com.quaredex.igate.imanager.exceptionlog;

import com.quaredex.igate.repository.log.ExceptionLog;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The exception log screen of the rows the runtimes' exception manager saves.
 */
@Controller
@RequestMapping(value = AbstractExceptionLogController.URI)
public class ExceptionLogController extends AbstractExceptionLogController<ExceptionLog> {
}
