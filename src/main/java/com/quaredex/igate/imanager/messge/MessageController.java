/*
 * Serves messages, keyed by a composite message key, under /igate/message entirely through the
 * inherited meta controller. The constructor names the editor for the base class, and the setter
 * injects the message service.
 */
package com.quaredex.igate.imanager.messge;

import com.quaredex.igate.repository.meta.Message;
import com.quaredex.igate.repository.meta.MessagePK;
import com.quaredex.imanager.controller.MetaController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(MessageController.URI)
public class MessageController extends MetaController<MessagePK, Message> {
	public static final String URI = "/igate/message";

	public MessageController() {
		super("MessageEditor");
	}

	@Autowired
	public void setMessageService(MessageService messageService) {
		setService(messageService);
	}
}
