/*
 * Expression-facing snapshot of a Node: the name and description are copied from the source at
 * construction, and the variables proxy receives this proxy as its owner. The three link
 * collections are public and are left null by the constructor.
 */
package com.selreto.inference;

import com.selreto.Node;

import java.util.List;

@ExpressionTypePresent
final class NodeProxy {

	@ExpressionMemberPresent
	public final String Name;

	@ExpressionMemberPresent
	public final String Description;

	@ExpressionMemberPresent
	public final NodeVariablesProxy Variables;

	@ExpressionMemberPresent
	public NodeLinksProxy Links;

	@ExpressionMemberPresent
	public NodeLinksProxy LinksIn;

	@ExpressionMemberPresent
	public NodeLinksProxy LinksOut;

	NodeProxy(final Node source, final List<VariableProxy> variables) {
		Name = source.getName();
		Description = source.getDescription();
		Variables = new NodeVariablesProxy(source, this, variables);
	}

}
