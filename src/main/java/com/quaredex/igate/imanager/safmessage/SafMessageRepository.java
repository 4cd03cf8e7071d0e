/*
 * Query and update layer for SafMessage log rows. It narrows the inherited search criteria to a
 * creation-time range and changes a row's status through one named query. The two update methods
 * differ only in the status character they bind.
 */
package com.quaredex.igate.imanager.safmessage;

import com.quaredex.igate.repository.log.SafMessage;
import com.quaredex.igate.repository.log.SafMessagePK;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.repository.LogRepository;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class SafMessageRepository extends LogRepository<SafMessagePK, SafMessage> {

    public SafMessageRepository() {
        super(SafMessage.class);
    }
    
    @Override
    protected void setWhereCriteria(DetachedCriteria criteria, SafMessage entity) {
        super.setWhereCriteria(criteria, entity);
        
        // Inclusive lower bound, formatted by the same converter as the upper bound so the two
        // compare alike.
        if (null != entity.getFromCreateDateTime())
            criteria.add(Restrictions.ge("pk.createDateTime"
                    , PatternUtils.dateFormatConverter.format(entity.getFromCreateDateTime())));
        if (null != entity.getToCreateDateTime()) {
            long timeInMills = entity.getToCreateDateTime().getTime();
            // Rounds the upper bound up to the last millisecond of its second, e.g. 12,345 ms:
            // 12,345 % 1000 = 345, 999 - 345 = 654, giving 12,999 ms.
            timeInMills += 999 - (timeInMills % 1000);
            criteria.add(Restrictions.lt("pk.createDateTime"
                    , PatternUtils.dateFormatConverter.format(timeInMills)));
        }
    }
    
    public void updateReady(SafMessage entity){
        // Binds status 'R' to safStatus and the entity's primary key to pk in the named query.
        dao.updateByNamedQueryAndNamedParam("safMessage.update.status", new String[]{ "safStatus" ,"pk" }, new Object[]{ 'R', entity.getPk() });
    }
    
    public void updateCancel(SafMessage entity){
        // Same named query as updateReady, binding status 'C' instead.
        dao.updateByNamedQueryAndNamedParam("safMessage.update.status", new String[]{ "safStatus" ,"pk" }, new Object[]{ 'C', entity.getPk() });
    }
}
