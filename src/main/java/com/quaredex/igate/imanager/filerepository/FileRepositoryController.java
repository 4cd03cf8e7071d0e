/*
 * Serves /igate/fileRepository for FileRepository log records through the generic DAO controller
 * and adds two POST actions that move a record's status to ready or cancelled. Each action checks
 * write permission first, then delegates to FileRepositoryService and reports the outcome as a
 * model attribute rather than by throwing.
 */
package com.quaredex.igate.imanager.filerepository;

import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.imanager.controller.DaoController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping({ FileRepositoryController.URI })
public class FileRepositoryController extends DaoController<FileRepositoryPK, FileRepository> {
	final static public String URI = "/igate/fileRepository";

	public FileRepositoryController() {
		super("FileRepositoryEditor");
	}

	@Autowired
	public void setFileRepositoryService(FileRepositoryService fileRepositoryService) {
		this.setService(fileRepositoryService);
	}

	@RequestMapping(path = "/updateReady", method = RequestMethod.POST)
	public void updateReady(@ModelAttribute FileRepository entity, BindingResult bindingResult, Model model) throws Exception {
		// The permission check runs before any status is read or changed; what happens on refusal
		// is decided by the base class.
		this.hasWritePermission(entity, true);

		int ret = ((FileRepositoryService) service).updateReady(entity);

		// A count of zero means the repository found the current status not allowed for this
		// transition, so the client gets an error entry instead of "OK".
		if (ret > 0) {
			model.addAttribute("response", "OK");
		} else {
			model.addAttribute("error", new IllegalArgumentException("Not a valid file status"));
		}
	}

	@RequestMapping(path = "/updateCancel", method = RequestMethod.POST)
	public void updateCancel(@ModelAttribute FileRepository entity, BindingResult bindingResult, Model model) throws Exception {
		// Same check-then-delegate order as updateReady, but the repository applies the cancel
		// rules.
		this.hasWritePermission(entity, true);

		int ret = ((FileRepositoryService) service).updateCancel(entity);

		if (ret > 0) {
			model.addAttribute("response", "OK");
		} else {
			model.addAttribute("error", new IllegalArgumentException("Not a valid file status"));
		}
	}
}
