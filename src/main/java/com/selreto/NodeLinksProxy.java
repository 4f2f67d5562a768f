/*
 * Exposes a fixed list of link proxies to expressions by index, with Count taken once from the
 * list's size.
 */
package com.selreto;

import java.util.List;

@ExpressionTypePresent
final class NodeLinksProxy {

    @ExpressionMemberPresent
    public final int Count;


    private List<LinkProxy> links;
    NodeLinksProxy(NodeProxy node, List<LinkProxy> links) {
        this.links = links;
        Count = links.size();
    }

    @ExpressionMemberPresent
    public final LinkProxy Get(int ix) {
        return links.get(ix);
    }
}
