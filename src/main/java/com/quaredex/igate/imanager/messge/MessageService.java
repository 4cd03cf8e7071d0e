/*
 * Service for messages whose only addition to the inherited meta service is injecting the message
 * repository as its repository.
 */
package com.quaredex.igate.imanager.messge;

import com.quaredex.igate.repository.meta.Message;
import com.quaredex.igate.repository.meta.MessagePK;
import com.quaredex.imanager.service.MetaService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessageService extends MetaService<MessagePK, Message> {
	@Autowired
	public void setMessageRepository(MessageRepository messageRepository) {
		setRepository(messageRepository);
	}
}
