/*
 * Decides whether a transaction is blocked by a time-windowed restriction rule and returns the
 * message to report. Rules come from the inherited metadata cache.
 * getTransactionRestrictionMessage keeps only the enabled rules that are active at the given time,
 * orders them by priority, and lets the first rule whose conditions match decide. Matching is done
 * by checkRestrictionRule, which compares request values through the RestrictionOperator compare
 * method. Restriction types beyond the built-in ones get their values from an optional
 * InterfaceRestrictionExtend bean.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.InterfaceRestriction;
import com.quaredex.igate.repository.meta.InterfaceRestrictionCond;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(InterfaceRestrictionBean.BEAN)
public class InterfaceRestrictionBean extends MetaManager<String, InterfaceRestriction> implements RestrictionOperator {
    public static final String BEAN = "interfaceRestriction";

    /**
     * Formats the current time using the igate.transactionRestriction.dateFormat system property,
     * defaulting to HHmmss. Rule start and end times are compared with this value as plain
     * strings, so they must use the same format.
     */
    protected final FastDateFormat fastDateFormat = FastDateFormat.getInstance(System.getProperty("igate.transactionRestriction.dateFormat", "HHmmss"));
    @Autowired(required = false)
    protected InterfaceRestrictionExtend interfaceRestrictionExtend;
    
    public InterfaceRestrictionBean() throws Exception {
        super(InterfaceRestriction.class);
    }
    
    public String getCurrentTime() {
        return fastDateFormat.format(System.currentTimeMillis());
    }

    public String getTransactionRestrictionMessage(String currentTime, AdapterParameter adapterParameter) throws IGateException {
        // Rules are sorted by priority with a stable sort, so rules that share a priority are all
        // kept and evaluated.
        List<InterfaceRestriction> interfaceRestrictions = new ArrayList<InterfaceRestriction>();
        // Keeps only enabled rules whose start time is strictly before currentTime and whose end
        // time is strictly after it. For example, with HHmmss a 090000 to 180000 rule applies at
        // 143000 but not at exactly 090000.
        for (String ruleId : (List<String>) this.cache.getKeys()) {
            InterfaceRestriction interfaceRestriction = this.get(ruleId);
            if ('Y' == interfaceRestriction.getEnableYn() && 0 > interfaceRestriction.getStartTime().compareTo(currentTime) && 0 < interfaceRestriction.getEndTime().compareTo(currentTime)) {
                interfaceRestrictions.add(interfaceRestriction);
            }
        }
        // Lower priority numbers come first.
        interfaceRestrictions.sort( (o1, o2)-> o1.getRulePriority()-o2.getRulePriority() );
        for (InterfaceRestriction interfaceRestriction : interfaceRestrictions) {
            // The first matching rule decides: a whitelist rule yields null, meaning no
            // restriction message, and any other rule yields its message. When no rule matches,
            // the result is null as well.
            if (checkRestrictionRule(interfaceRestriction, currentTime, adapterParameter)) {
                return ('Y' == interfaceRestriction.getWhitelistYn()) ? null : interfaceRestriction.getRestrictionMessage();
            }
        }
        return null;
    }
    
    /**
     * Conditions are grouped by restriction type. Within a type, one passing condition is enough
     * and later conditions of that type are skipped; every type present must pass. For example,
     * the conditions branch = A, branch = B and interface id = X match a request from branch B for
     * X, but not one from branch B for Y. A rule with no conditions always matches. An extension
     * type whose value is null adds no entry, so it neither passes nor fails the rule.
     */
    public boolean checkRestrictionRule(InterfaceRestriction interfaceRestriction, String currentTime, AdapterParameter adapterParameter) {
        if (interfaceRestriction.getInterfaceRestrictionConds().isEmpty()) return true;
        Map<Character, Boolean> resultMap = new HashMap<Character, Boolean>();
        for (InterfaceRestrictionCond interfaceRestrictionCond : interfaceRestriction.getInterfaceRestrictionConds()) {
            char restrictionType = interfaceRestrictionCond.getPk().getRestrictionType();
            Boolean ret = resultMap.get(restrictionType);
            if (null != ret && ret) continue;
            
            String op1;
            switch (restrictionType) {
            case '1':
                op1 = adapterParameter.getInterface().getAdapterId();
                break;
            case '2':
                op1 = adapterParameter.getBranch();
                break;
            case '3':
                op1 = adapterParameter.getRemoteAddr();
                break;
            case '4':
                op1 = adapterParameter.getInterface().getInterfaceId();
                break;
            case '5':
                op1 = adapterParameter.getInterface().getInterfaceGroup();
                break;
            default:
                op1 = (null != this.interfaceRestrictionExtend) ? this.interfaceRestrictionExtend.getInterfaceRestrictionValue(restrictionType, adapterParameter) : null;
                if (null == op1) continue;
            }
            resultMap.put(restrictionType, compare(interfaceRestrictionCond.getRestrictionOperator(), op1, interfaceRestrictionCond.getRestrictionValue()));
        }
        for (Boolean ret : resultMap.values()) {
            if (!ret) return false;
        }
        return true;
    }
}
