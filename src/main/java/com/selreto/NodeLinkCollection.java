package com.selreto;

import java.util.AbstractList;
import java.util.List;

/**
 * A read-only list of links of a node; the network's link collection keeps it up to date.
 *
 * @see Node#getLinks()
 * @see Node#getLinksIn()
 * @see Node#getLinksOut()
 */
public final class NodeLinkCollection extends AbstractList<Link> {

    private final List<Link> links;

    /**
     * @param node the node the links belong to.
     * @param links the list the collection reads.
     */
    NodeLinkCollection(Node node, List<Link> links) {
        this.links = links;
    }

    @Override
    public final int size() {
        return links.size();
    }

    @Override
    public final Link get(int index) {
        return links.get(index);
    }

    final void addLink(Link link) {
        links.add(link);
    }

    final void removeLink(Link link) {
        links.remove(link);
    }
}
