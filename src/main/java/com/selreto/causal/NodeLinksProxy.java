/*
 * Read-only list of a node's link proxies for expressions. Count is fixed at construction, and Get
 * indexes the list, throwing outside 0 to Count − 1.
 */
package com.selreto.causal;

import java.util.List;

@ExpressionTypePresent
final class NodeLinksProxy {

    private List<LinkProxy> links;
    public @ExpressionMemberPresent final int Count;

    NodeLinksProxy(NodeProxy node, List<LinkProxy> links) {
        this.links = links;
        this.Count = links.size();
    }

    public final @ExpressionMemberPresent LinkProxy Get(int index) {
        return links.get(index);
    }

}
