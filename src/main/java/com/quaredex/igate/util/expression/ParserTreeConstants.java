/*
 * Defines the integer IDs of the expression parser's tree node kinds, together with a name table
 * indexed by those IDs.
 */
package com.quaredex.igate.util.expression;

public interface ParserTreeConstants
{
    // The following are the various node IDs
    int JJTPARSE = 0;
    int JJTEXPRESSION = 1;
    int JJTOREXPRESSION = 2;
    int JJTEQUALEXPRESSION = 3;
    int JJTRELATIONALEXPRESSION = 4;
    int JJTADDITIVEEXPRESSION = 5;
    int JJTMULTIPLICATIVEEXPRESSION = 6;
    int JJTUNARYEXPRESSION = 7;
    int JJTUNARYEXPRESSIONNONOP = 8;
    int JJTCONSTANT = 9;
    int JJTREALCONSTANT = 10;
    int JJTFUNCTION = 11;
    int JJTIDENTIFIER = 12;
    int JJTARGUMENTLIST = 13;
    int JJTVARIABLE = 14;

    /**
     * Entries must stay in ID order, so jjtNodeName[JJTFUNCTION], index 11, is "Function"; a new
     * node kind needs its ID and its name added at the same position.
     */
    String[] jjtNodeName = {
        "parse",
        "Expression",
        "OrExpression",
        "EqualExpression",
        "RelationalExpression",
        "AdditiveExpression",
        "MultiplicativeExpression",
        "UnaryExpression",
        "UnaryExpressionNonOp",
        "Constant",
        "RealConstant",
        "Function",
        "Identifier",
        "ArgumentList",
        "Variable",
    };
}
