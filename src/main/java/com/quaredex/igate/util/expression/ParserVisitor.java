package com.quaredex.igate.util.expression;

/**
 * Single entry point for every node type; implementations dispatch on the node themselves rather
 * than through per-type overloads.
 */
public interface ParserVisitor
{
    /**
     * The parser will call into this method for each node in the AST that
     * it creates.
     *
     * @param node the node being visited.
     * @param data the arguments passed to the children
     */
    public Object visit(SimpleNode node, Object data);
}
