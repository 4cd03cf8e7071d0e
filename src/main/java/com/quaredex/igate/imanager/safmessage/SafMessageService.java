/*
 * Transactional layer between SafMessageController and SafMessageRepository. Each status update
 * runs in the "logTransaction" transaction and delegates to the repository method of the same
 * name.
 */
package com.quaredex.igate.imanager.safmessage;

import com.quaredex.igate.repository.log.SafMessage;
import com.quaredex.igate.repository.log.SafMessagePK;
import com.quaredex.imanager.service.LogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SafMessageService extends LogService<SafMessagePK, SafMessage> {

    public SafMessageService() {
    }
    
    @Autowired
    public void setSafMessageRepository(SafMessageRepository safMessageRepository) {
        // Stored as the inherited repository field, which both update methods cast back to
        // SafMessageRepository.
        setRepository(safMessageRepository);
    }
    
    @Transactional(value="logTransaction")
    public void updateReady(SafMessage entity){
        ((SafMessageRepository)repository).updateReady(entity);
    }
    
    @Transactional(value="logTransaction")
    public void updateCancel(SafMessage entity){
        ((SafMessageRepository)repository).updateCancel(entity);
    }
}
