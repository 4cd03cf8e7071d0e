package com.quaredex.igate.imanager.tracelog;

import com.quaredex.igate.repository.log.TraceLog;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The trace log screen of the trace logs iLogger saves (TraceLog, IGT_TRACE_LOG): the list, and the body, dump and
 * record of one log read through the traceLogViewer MBean of the iLogger that saved it.
 */
@SuppressWarnings("serial")
@Controller
@RequestMapping(AbstractTraceLogController.URI)
public class TraceLogController extends AbstractTraceLogController<TraceLog> {
}
