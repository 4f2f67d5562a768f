/*
 * Holds the links attached to one endpoint, the owner, as an insert-only list, plus a map from
 * each neighbouring endpoint to its link for direct lookup. Only add(int, NodeLink) changes the
 * contents, since clear, remove and set all throw. The inherited add(E) appends through
 * add(size(), e). The map is filled only for links whose order is null or zero, so findLink and
 * contains never see ordered links.
 */
package com.selreto.learning.structure;

import com.selreto.TemporalType;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LinkList extends AbstractList<NodeLink>
{
    private final EdgeEndpoint owner;

    public LinkList(EdgeEndpoint owner)
    {
        links = new ArrayList<NodeLink>();
        linksByNode = new HashMap<EdgeEndpoint, NodeLink>();
        this.owner = owner;
    }

    private List<NodeLink> links;

    private Map<EdgeEndpoint, NodeLink> linksByNode;

    public final NodeLink findLink(EdgeEndpoint endpoint)
    {
        return this.linksByNode.get(endpoint);
    }

    @Override
    public final void clear()
    {
        throw new UnsupportedOperationException();
    }

    final boolean contains(EdgeEndpoint endpoint)
    {
        return findLink(endpoint) != null;
    }

    @Override
    public final int size()
    {
        return this.links.size();
    }

    @Override
    public final NodeLink remove(int index)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void add(int index, NodeLink nodeLink)
    {
        // Every added link must touch the owner at one end, because the map key is the link's
        // other end.
        if (nodeLink.from != owner && nodeLink.to != owner)
        {
            throw new IllegalStateException();
        }

        boolean bothTemporal = nodeLink.from.getNode().getTemporalType() == TemporalType.TEMPORAL && nodeLink.to.getNode().getTemporalType() == TemporalType.TEMPORAL;

        // Between two temporal nodes, an undirected link may not carry a positive order; order 0
        // or null is still accepted.
        if (bothTemporal && nodeLink.direction == LinkDirection.UNDIRECTED && nodeLink.order != null && nodeLink.order > 0)
        {
            throw new IllegalStateException();
        }

        this.links.add(index, nodeLink);

        // Only unordered links get a map entry. A later unordered link to the same neighbour
        // replaces the earlier one in the map, while both stay in the list.
        if (nodeLink.order == null || nodeLink.order == 0)
        {
            this.linksByNode.put(nodeLink.from == owner ? nodeLink.to : nodeLink.from, nodeLink);
        }
    }

    @Override
    public final NodeLink set(int index, NodeLink value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final NodeLink get(int index)
    {
        return this.links.get(index);
    }
}
