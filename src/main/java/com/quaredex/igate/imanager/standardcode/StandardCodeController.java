/*
 * Web controller for standard code entries, reachable under both a main path and a popup path.
 * Request handling comes from MetaController; this class supplies only the editor name and the
 * service it works through.
 */
package com.quaredex.igate.imanager.standardcode;

import com.quaredex.igate.repository.meta.StandardCode;
import com.quaredex.igate.repository.meta.StandardCodePK;
import com.quaredex.imanager.controller.MetaController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping({ StandardCodeController.URI, StandardCodeController.POPUPURI })
public class StandardCodeController extends MetaController<StandardCodePK, StandardCode> {
	public static final String URI = "/igate/standardCode";
	public static final String POPUPURI = "/igate/standardCode/popup";

	public StandardCodeController() {
		super("StandardCodeEditor");
	}

	// Spring calls this method after construction because of @Autowired, whatever its name, and
	// matches the argument by type.
	@Autowired
	public void StandardCodeService(StandardCodeService service) {
		setService(service);
	}
}
