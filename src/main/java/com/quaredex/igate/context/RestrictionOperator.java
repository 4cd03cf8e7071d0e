/*
 * Defines the operator codes used by restriction conditions and a default compare method that
 * applies them to two strings.
 */
package com.quaredex.igate.context;

import org.springframework.util.PatternMatchUtils;

public interface RestrictionOperator {
    public char EQUAL = 'E';
    public char NOT_EQUAL = 'N';
    public char LIKE = 'K';
    public char GREATER_THAN = 'G';
    public char GREATER_THAN_EQUAL = 'g';
    public char LESS_THAN = 'L';
    public char LESS_THAN_EQUAL = 'l';
    
    /**
     * Ordering uses lexicographic string comparison, so "10" is less than "9". LIKE treats op2 as
     * a simple pattern with * wildcards and matches it against op1. A null op1 or an unknown code
     * gives false.
     */
    default boolean compare(char opCode, String op1, String op2) {
        if (null == op1) return false;
        switch (opCode) {
        case EQUAL:
            return 0 == op1.compareTo(op2);
        case NOT_EQUAL:
            return 0 != op1.compareTo(op2);
        case LIKE:
            return PatternMatchUtils.simpleMatch(op2, op1);
        case GREATER_THAN:
            return 0 < op1.compareTo(op2);
        case GREATER_THAN_EQUAL:
            return 0 <= op1.compareTo(op2);
        case LESS_THAN:
            return 0 > op1.compareTo(op2);
        case LESS_THAN_EQUAL:
            return 0 >= op1.compareTo(op2);
        default :
            return false;
        }
    }
}
