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

    private final Node node;

    private final List<Link> links;

    NodeLinkCollection(Node node, List<Link> links) {
        this.node = node;
        this.links = links;
    }

    /**
     * Gets the node the links belong to.
     */
    public final Node getNode() {
        return node;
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
