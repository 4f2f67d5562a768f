package com.selreto.analysis;

import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.State;

/**
 * Refers to one parameter of a network: the cell of a node's distribution given by one state of
 * each of its variables.
 */
public final class ParameterReference {

    private final Node node;

    private final NodeDistributionKey key;

    private final State[] states;

    /**
     * Creates a reference to a parameter.
     *
     * @param node The node whose distribution holds the parameter.
     * @param key The key of the distribution, such as {@link NodeDistributionKey#getDefault()}.
     * @param states A state of each variable of the distribution, naming the cell.
     */
    public ParameterReference(Node node, NodeDistributionKey key, State... states) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (key == null) {
            throw new NullPointerException("key");
        }
        if (states == null) {
            throw new NullPointerException("states");
        }
        this.node = node;
        this.key = key;
        this.states = states;
    }

    /**
     * Gets the node whose distribution holds the parameter.
     */
    public final Node getNode() {
        return node;
    }

    /**
     * Gets the key of the distribution.
     */
    public final NodeDistributionKey getKey() {
        return key;
    }

    /**
     * Gets the states that name the cell.
     */
    public final State[] getStates() {
        return states;
    }
}
