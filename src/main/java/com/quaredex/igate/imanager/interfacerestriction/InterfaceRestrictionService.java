/*
 * Service for interface restriction rules, registered with the cached meta base as
 * "interfaceRestriction", whose added operation renumbers rule priorities inside the
 * metaTransaction transaction.
 */
package com.quaredex.igate.imanager.interfacerestriction;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.repository.meta.InterfaceRestriction;

import java.util.LinkedList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class InterfaceRestrictionService extends CachedMetaService<String, InterfaceRestriction> {
    public InterfaceRestrictionService() {
        super("interfaceRestriction", 1);
    }

    @Autowired
    public void setInterfaceRestrictionRepository(InterfaceRestrictionRepository interfaceRestrictionRepository) {
        super.setRepository(interfaceRestrictionRepository);
    }

    @Transactional("metaTransaction")
    public LinkedList<InterfaceRestriction> updatePriority(InterfaceRestriction entity) {
        LinkedList<InterfaceRestriction> interfaceRestictionList = new LinkedList<InterfaceRestriction>();

        try {
            // Rules are renumbered in the order list(entity) returns them, getting 5, 10, 15 and
            // so on, which leaves gaps of four between neighbours; adding each at the front makes
            // the returned list run from highest new priority to lowest.
            int priority = 0;
            for (InterfaceRestriction interfaceRestriction : list(entity)) {
                ((InterfaceRestrictionRepository) repository).updatePriority(interfaceRestriction, priority = priority + 5);
                interfaceRestictionList.addFirst(interfaceRestriction);
            }
        } catch (Throwable e) {
            // A failure is only logged at info level, and the rules renumbered before it are still
            // returned.
            logger.info(e.getMessage(), e);
        }
        return interfaceRestictionList;
    }


}
