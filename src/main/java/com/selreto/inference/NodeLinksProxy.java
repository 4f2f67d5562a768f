/*
 * Read-only view of a node's link list for expressions: Count is fixed to the list size at
 * construction, and Get(ix) indexes that same list.
 */
package com.selreto.inference;

import java.util.List;

/**
 * Represents the collection of links in expressions.
 *
 */
@ExpressionTypePresent
final class NodeLinksProxy {

	@ExpressionMemberPresent
	public final int Count;


	@ExpressionMemberPresent
	public final LinkProxy Get(final int ix) {
		return _Links.get(ix);
	}
	private List<LinkProxy> _Links;

	NodeLinksProxy(final NodeProxy node, final List<LinkProxy> links) {
		_Links = links;
		Count = links.size();
	}

}
