/*
 * Expression view of a node. Name and description are copied, and the variable view is built from
 * the supplied proxies. The constructor does not set Links, LinksIn or LinksOut, so they stay null
 * until assigned.
 */
package com.selreto.causal;

import com.selreto.Node;

import java.util.List;

@ExpressionTypePresent
final class NodeProxy {

    public @ExpressionMemberPresent final String Name;
    public @ExpressionMemberPresent final String Description;
    public @ExpressionMemberPresent final NodeVariablesProxy Variables;
    public @ExpressionMemberPresent NodeLinksProxy Links;
    public @ExpressionMemberPresent NodeLinksProxy LinksIn;
    public @ExpressionMemberPresent NodeLinksProxy LinksOut;

    NodeProxy(Node node, List<VariableProxy> variables) {
        this.Name = node.getName();
        this.Description = node.getDescription();
        this.Variables = new NodeVariablesProxy(node, this, variables);

    }

}
