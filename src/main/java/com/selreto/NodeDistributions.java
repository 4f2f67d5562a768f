package com.selreto;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The distributions of a node, by key and kind. As a map it holds the probability distributions,
 * with an entry (possibly null) for every key. A node has one key for each temporal order from 0
 * to the largest order of its incoming links, or of any distribution set or created; a noisy node
 * has one key for each parent and one for its leak distribution, all of order 0.
 */
public final class NodeDistributions extends AbstractMap<NodeDistributionKey, Distribution> {

    /**
     * A distribution and the temporal order it was found at.
     */
    public static final class DistributionOrder {
        private final Distribution distribution;
        private final int temporalOrder;

        DistributionOrder(Distribution distribution, int temporalOrder) {
            this.distribution = distribution;
            this.temporalOrder = temporalOrder;
        }

        public final Distribution getDistribution() {
            return distribution;
        }

        public final int getTemporalOrder() {
            return temporalOrder;
        }
    }

    private final Node node;

    private final TreeMap<NodeDistributionKey, NodeFlags> lookup = new TreeMap<>();

    private NodeDistributionExpressions expressions;

    NodeDistributions(Node node) {
        this.node = node;
        reset();
    }

    /**
     * Gets the node the distributions belong to.
     */
    public final Node getNode() {
        return node;
    }

    /**
     * Gets the expressions the distributions may be generated from.
     */
    public final NodeDistributionExpressions getExpressions() {
        return expressions;
    }

    /**
     * Gets the keys, in order.
     */
    public final Collection<NodeDistributionKey> getKeys() {
        return lookup.keySet();
    }

    @Override
    public final int size() {
        return lookup.size();
    }

    /**
     * Returns the probability distributions as they stand now, in key order.
     */
    @Override
    public final Set<Map.Entry<NodeDistributionKey, Distribution>> entrySet() {
        Map<NodeDistributionKey, Distribution> entries = new LinkedHashMap<>();
        for (Map.Entry<NodeDistributionKey, NodeFlags> entry : lookup.entrySet()) {
            entries.put(entry.getKey(), entry.getValue().distributions.get(NodeDistributionKind.PROBABILITY));
        }
        return entries.entrySet();
    }

    /**
     * Gets the probability distribution for a key, or null.
     */
    @Override
    public final Distribution get(Object key) {
        return key instanceof NodeDistributionKey ? get((NodeDistributionKey) key, NodeDistributionKind.PROBABILITY) : null;
    }

    /**
     * Gets the probability distribution for a temporal order, or null.
     */
    public final Distribution get(int order) {
        return get(new NodeDistributionKey(order, null), NodeDistributionKind.PROBABILITY);
    }

    /**
     * Gets the distribution of a kind for a key, or null.
     */
    public final Distribution get(NodeDistributionKey key, NodeDistributionKind kind) {
        NodeFlags flags = lookup.get(key);
        return flags == null ? null : flags.distributions.get(kind);
    }

    /**
     * Sets the probability distribution for a temporal order.
     */
    public final void set(int order, Distribution value) {
        set(new NodeDistributionKey(order, null), NodeDistributionKind.PROBABILITY, value);
    }

    /**
     * Sets the probability distribution for a key.
     */
    public final void set(NodeDistributionKey key, Distribution value) {
        set(key, NodeDistributionKind.PROBABILITY, value);
    }

    /**
     * Sets the distribution of a kind for a key. The distribution, unless null, must be over the
     * contexts of {@link Node#newDistribution(NodeDistributionKey, NodeDistributionKind)}; the
     * node becomes its owner. The expression of the key and kind, if any, is dropped.
     */
    public final void set(NodeDistributionKey key, NodeDistributionKind kind, Distribution value) {
        if (!canUpdate(key)) {
            throw new IllegalArgumentException(String.format("The key [%s] is not valid for node [%s].", key, node.getName()));
        }
        ensureCapacity(key.getOrder());
        validateDistribution(value, key, kind);
        expressions.setExpression(key, kind, null, false);
        store(key, kind, value);
    }

    /**
     * Returns whether a distribution can be set for the key.
     */
    public final boolean canUpdate(NodeDistributionKey key) {
        if (NetworkHelper.isFunctionNode(node, false)) {
            return false;
        }
        if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
            return lookup.containsKey(key);
        }
        return key.getRelatedNode() == null && key.getOrder() >= 0;
    }

    /**
     * Finds the probability distribution that applies at the time: the one with the highest order
     * not greater than the time.
     */
    public final Distribution findForTime(int time) {
        return findForTimeWithOrder(time).getDistribution();
    }

    /**
     * Finds the probability distribution that applies at the time, with its order.
     */
    public final DistributionOrder findForTimeWithOrder(int time) {
        if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
            throw new UnsupportedOperationException("This method is not supported for noisy nodes.");
        }
        NodeDistributionKey found = null;
        for (NodeDistributionKey key : lookup.keySet()) {
            if (key.getOrder() > time) {
                break;
            }
            found = key;
        }
        if (found == null) {
            throw new IllegalStateException(String.format("Temporal distribution could not be determined for time = %d.", time));
        }
        return new DistributionOrder(get(found), found.getOrder());
    }

    /**
     * Clears the distributions of every kind for the keys of the order and above. Undo is not
     * kept, so undoable has no effect.
     */
    final void clearDistributions(int order, boolean undoable) {
        for (NodeDistributionKey key : new ArrayList<>(lookup.keySet())) {
            if (key.getOrder() >= order) {
                for (NodeDistributionKind kind : NodeDistributionKind.values()) {
                    store(key, kind, null);
                }
            }
        }
    }

    /**
     * Drops every distribution and expression, and rebuilds the keys from the node's links.
     */
    final void reset() {
        for (NodeFlags flags : lookup.values()) {
            for (Distribution distribution : flags.distributions.values()) {
                distribution.setOwner(null);
            }
        }
        lookup.clear();
        expressions = new NodeDistributionExpressions(this, lookup);
        updateKeys();
    }

    /**
     * Brings the keys in step with the node's incoming links after a link was added or removed,
     * and clears the distributions the link takes or took part in. A noisy node keeps the
     * distributions of its other parents.
     */
    final void onLinkChanged(Link link) {
        updateKeys();
        if (node.getDistributionOptions().getNoisyType() == NoisyType.NONE) {
            clearDistributions(link.getTemporalOrder(), false);
        }
    }

    private void updateKeys() {
        if (node.getDistributionOptions().getNoisyType() == NoisyType.NONE) {
            int maxOrder = 0;
            for (Link link : node.getLinksIn()) {
                maxOrder = Math.max(maxOrder, link.getTemporalOrder());
            }
            ensureCapacity(maxOrder);
            return;
        }
        List<NodeDistributionKey> keys = new ArrayList<>();
        keys.add(new NodeDistributionKey(node));
        for (Link link : node.getLinksIn()) {
            keys.add(new NodeDistributionKey(link.getFrom()));
        }
        for (NodeDistributionKey key : new ArrayList<>(lookup.keySet())) {
            if (!keys.contains(key)) {
                for (NodeDistributionKind kind : NodeDistributionKind.values()) {
                    store(key, kind, null);
                }
                lookup.remove(key);
            }
        }
        for (NodeDistributionKey key : keys) {
            lookup.putIfAbsent(key, new NodeFlags());
        }
    }

    /**
     * Adds the keys of every order up to the order, for a node that is not noisy.
     */
    final void ensureCapacity(int order) {
        if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
            return;
        }
        for (int n = 0; n <= order; n++) {
            lookup.putIfAbsent(new NodeDistributionKey(n, null), new NodeFlags());
        }
    }

    /**
     * Throws unless the distribution is null, or has the type and contexts of the node's new
     * distribution for the key and kind, and belongs to no other node.
     */
    final void validateDistribution(Distribution distribution, NodeDistributionKey key, NodeDistributionKind kind) {
        if (distribution == null) {
            return;
        }
        if (distribution.getOwner() != null && distribution.getOwner() != node) {
            throw new IllegalArgumentException("The distribution already belongs to another node.");
        }
        Distribution expected = node.newDistribution(key, kind);
        VariableContextCollection contexts = distribution.getSortedVariables();
        if (expected.getClass() != distribution.getClass() || contexts.size() != expected.getSortedVariables().size()
                || !contexts.containsAll(expected.getSortedVariables(), true)) {
            throw new IllegalArgumentException(String.format("The variables of the distribution do not match those of node [%s].", node.getName()));
        }
    }

    final void onExpressionChanged(NodeDistributionKey key, Distribution distribution, NodeDistributionKind kind, boolean undoable) {
        store(key, kind, distribution);
    }

    private void store(NodeDistributionKey key, NodeDistributionKind kind, Distribution distribution) {
        NodeFlags flags = lookup.get(key);
        Distribution old = flags.distributions.get(kind);
        if (old == distribution) {
            return;
        }
        if (old != null) {
            old.setOwner(null);
        }
        if (distribution == null) {
            flags.distributions.remove(kind);
        } else {
            flags.distributions.put(kind, distribution);
            distribution.setOwner(node);
        }
        if (node.getNetwork() != null) {
            node.getNetwork().onDistributionChanged(node, key, kind, distribution, old);
        }
    }
}
