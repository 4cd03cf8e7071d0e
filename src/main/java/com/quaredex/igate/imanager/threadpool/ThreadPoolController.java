/*
 * Web controller for thread pool metadata records. All its handlers come from the generic meta
 * controller, which gets the editor view name here and the thread pool service through Spring
 * injection.
 */
package com.quaredex.igate.imanager.threadpool;

import com.quaredex.igate.repository.meta.ThreadPool;
import com.quaredex.imanager.controller.MetaController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@SuppressWarnings("serial")
@Controller
@RequestMapping({ ThreadPoolController.URI, ThreadPoolController.POPUPURI })
public class ThreadPoolController extends MetaController<String, ThreadPool> {
	public static final String URI = "/igate/threadPool";
	// Because the popup path is also mapped, the same inherited handlers answer under both
	// prefixes.
	public static final String POPUPURI = URI + "/popup";

	public ThreadPoolController() {
		super("ThreadPoolEditor");
	}

	@Autowired
	public void setThreadPoolService(ThreadPoolService threadPoolService) {
		this.setService(threadPoolService);
	}
}
