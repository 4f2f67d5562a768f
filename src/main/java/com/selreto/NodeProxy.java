/*
 * Snapshot of a node's name and description for expressions, plus a variables proxy built with
 * this proxy as its parent.
 */
package com.selreto;

import java.util.List;

@ExpressionTypePresent
final class NodeProxy {

    @ExpressionMemberPresent
    public final String Name;

    @ExpressionMemberPresent
    public final String Description;

    @ExpressionMemberPresent
    public final NodeVariablesProxy Variables;

    /**
     * The three link proxies are not set by the constructor and stay null until assigned.
     */
    @ExpressionMemberPresent
    public NodeLinksProxy Links;

    @ExpressionMemberPresent
    public NodeLinksProxy LinksIn;

    @ExpressionMemberPresent
    public NodeLinksProxy LinksOut;

    NodeProxy(Node node, List<VariableProxy> variables) {
        Name = node.getName();
        Description = node.getDescription();
        Variables = new NodeVariablesProxy(node, this, variables);
    }
}
