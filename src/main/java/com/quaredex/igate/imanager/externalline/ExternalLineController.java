/*
 * Maps /igate/externalLine requests onto the generic meta-controller handlers, which reach
 * ExternalLine data through the ExternalLineService that Spring injects.
 */
package com.quaredex.igate.imanager.externalline;

import com.quaredex.igate.repository.meta.ExternalLine;
import com.quaredex.imanager.controller.MetaController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping({ ExternalLineController.URI })
public class ExternalLineController extends MetaController<String, ExternalLine> {
	final static public String URI = "/igate/externalLine";

	public ExternalLineController() {
		super("ExternalLineEditor");
	}

	@Autowired
	public void setExternalLineService(ExternalLineService externalLineService) {
		// The service is stored through the inherited setter, so the base-class handlers reach it
		// without this class keeping its own field.
		this.setService(externalLineService);
	}
}
