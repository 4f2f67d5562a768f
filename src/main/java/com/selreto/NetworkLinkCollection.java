package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The links of a network; each link's index is its position.
 *
 * @see Network#getLinks()
 */
public final class NetworkLinkCollection extends AbstractList<Link> {

    private static final String CONTINUOUS_TO_DISCRETE = "Nodes containing any continuous variables cannot have child nodes containing any discrete variables.  Instead, the link can be reversed (if appropriate), or a latent discrete parent added and linked to instead, or the continuous variable can be discretized.";

    private final Network network;

    private final List<Link> links = new ArrayList<>();

    NetworkLinkCollection(Network network) {
        this.network = network;
    }

    @Override
    public final int size() {
        return links.size();
    }

    @Override
    public final Link get(int index) {
        return links.get(index);
    }

    /**
     * Returns the link between the nodes with the temporal order, or null.
     */
    public final Link find(Node from, Node to, int temporalOrder) {
        for (Link link : from.getLinksOut()) {
            if (link.getTo() == to && link.getTemporalOrder() == temporalOrder) {
                return link;
            }
        }
        return null;
    }

    /**
     * Adds a link, at the end, between nodes of this network. The child's distributions that the
     * link takes part in are cleared.
     *
     * @throws IllegalArgumentException the link belongs to a network, its nodes do not belong to
     *         this one, it already exists, or it breaks a rule on the variables it joins.
     */
    @Override
    public final void add(int index, Link link) {
        if (link == null) {
            throw new NullPointerException("link");
        }
        if (index != links.size()) {
            throw new UnsupportedOperationException("Links can only be added at the end.");
        }
        Node from = link.getFrom();
        Node to = link.getTo();
        if (link.getNetwork() != null) {
            throw new IllegalArgumentException("The link already belongs to a network.");
        }
        if (from.getNetwork() != network || to.getNetwork() != network) {
            throw new IllegalArgumentException("The nodes of the link must belong to the network.");
        }
        if (find(from, to, link.getTemporalOrder()) != null) {
            throw new IllegalArgumentException("The link already exists.");
        }
        for (Variable parent : from.getVariables()) {
            for (Variable child : to.getVariables()) {
                // A utility may be the child of utilities: decision graphs sum them in a leaf utility.
                if (child.getKind() == VariableKind.UTILITY && parent.getValueType() == VariableValueType.CONTINUOUS
                        && parent.getKind() != VariableKind.UTILITY) {
                    throw new IllegalArgumentException("Utility variables cannot have continuous parents.");
                }
                if (parent.getKind() == VariableKind.FUNCTION && child.getKind() != VariableKind.FUNCTION) {
                    throw new IllegalArgumentException("Function nodes cannot have non-function children.");
                }
                if (parent.getValueType() == VariableValueType.CONTINUOUS && child.getValueType() == VariableValueType.DISCRETE) {
                    throw new IllegalArgumentException(CONTINUOUS_TO_DISCRETE);
                }
            }
        }
        network.onLinkCollectionChanged(index, link, null, CollectionAction.ADD, false);
        links.add(link);
        link.setNetwork(network);
        link.setIndex(index);
        from.getLinksOut().addLink(link);
        to.getLinksIn().addLink(link);
        from.getLinks().addLink(link);
        if (to != from) {
            to.getLinks().addLink(link);
        }
        to.getDistributions().onLinkChanged(link);
        network.onLinkCollectionChanged(index, link, null, CollectionAction.ADD, true);
    }

    /**
     * Removes the link at the index. The child's distributions that the link took part in are
     * cleared.
     */
    @Override
    public final Link remove(int index) {
        Link link = links.get(index);
        Node from = link.getFrom();
        Node to = link.getTo();
        network.onLinkCollectionChanged(index, null, link, CollectionAction.REMOVE, false);
        links.remove(index);
        from.getLinksOut().removeLink(link);
        to.getLinksIn().removeLink(link);
        from.getLinks().removeLink(link);
        to.getLinks().removeLink(link);
        link.setNetwork(null);
        link.setIndex(-1);
        for (int n = index; n < links.size(); n++) {
            links.get(n).setIndex(n);
        }
        to.getDistributions().onLinkChanged(link);
        network.onLinkCollectionChanged(index, null, link, CollectionAction.REMOVE, true);
        return link;
    }

    /**
     * Removes the link.
     *
     * @return false when the link is not in this network.
     */
    public final boolean remove(Link link) {
        if (link == null || link.getNetwork() != network) {
            return false;
        }
        remove(link.getIndex());
        return true;
    }

    @Override
    public final void clear() {
        for (int n = links.size() - 1; n >= 0; n--) {
            remove(n);
        }
    }
}
