/*
 * Maps the exception-code editor to /igate/exceptionCode. MetaController receives the editor name
 * "ExceptionCodeEditor" and the injected ExceptionCodeService, and its inherited handlers work on
 * ExceptionCode entities keyed by String.
 */
package com.quaredex.igate.imanager.exceptioncode;

import com.quaredex.igate.repository.meta.ExceptionCode;
import com.quaredex.imanager.controller.MetaController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(ExceptionCodeController.URI)
public class ExceptionCodeController extends MetaController<String, ExceptionCode> {

	public static final String URI = "/igate/exceptionCode";

	public ExceptionCodeController() {
		super("ExceptionCodeEditor");
	}

	@Autowired
	public void setExceptionCodeService(ExceptionCodeService exceptionCodeService) {
		setService(exceptionCodeService);
	}

}
