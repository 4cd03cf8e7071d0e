/*
 * Serves JavaProject meta records keyed by String through the handlers inherited from
 * MetaController, mapped under both the base URI and its popup sub-path.
 */
package com.quaredex.igate.imanager.javaproject;

import com.quaredex.igate.repository.meta.JavaProject;
import com.quaredex.imanager.controller.MetaController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping({ JavaProjectController.URI, JavaProjectController.POPUPURI })
public class JavaProjectController extends MetaController<String, JavaProject> {

	public static final String URI = "/igate/javaProject";
	public static final String POPUPURI = URI + "/popup";
	
	public JavaProjectController() {
		// The string "JavaProjectEditor" is the only thing this class hands to the superclass
		// constructor.
		super("JavaProjectEditor");
	}

	@Autowired
	public void setJavaProjectService(JavaProjectService javaProjectService) {
		// Setter injection passes the Spring-managed service to the superclass, which does all the
		// work.
		super.setService(javaProjectService);
	}

}
