package com.selreto;

/**
 * Options for the distributions of a node.
 */
public final class NodeDistributionOptions implements Cloneable {

    private Node node;

    private NoisyType noisyType = NoisyType.NONE;

    private boolean hasZeroIntercepts;

    NodeDistributionOptions(Node node) {
        this.node = node;
    }

    /**
     * Returns a copy, still pointing at this options' node until {@link #setNode(Node)}.
     */
    final NodeDistributionOptions copy() {
        try {
            return (NodeDistributionOptions) clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException();
        }
    }

    final void setNode(Node value) {
        node = value;
    }

    /**
     * Gets the noisy type of the node.
     */
    public final NoisyType getNoisyType() {
        return noisyType;
    }

    /**
     * Sets the noisy type of the node. The node's distributions and expressions are dropped, and
     * its keys rebuilt for the new type.
     */
    public final void setNoisyType(NoisyType value) {
        if (value == noisyType) {
            return;
        }
        for (Variable v : node.getVariables()) {
            checkVariable(value, v);
        }
        NoisyType old = noisyType;
        noisyType = value;
        node.getDistributions().reset();
        Network network = node.getNetwork();
        if (network != null) {
            // the network receives the old value once the new one is stored
            network.onNoisyNodeTypeChanged(node, old);
        }
    }

    /**
     * Gets whether the continuous heads have zero intercepts when there are continuous tails.
     */
    public final boolean getHasZeroIntercepts() {
        return hasZeroIntercepts;
    }

    /**
     * Sets whether the continuous heads have zero intercepts when there are continuous tails.
     */
    public final void setHasZeroIntercepts(boolean value) {
        hasZeroIntercepts = value;
    }

    /**
     * Throws unless the variable may belong to a node of the noisy type: noisy nodes hold
     * probability variables only.
     */
    static void checkVariable(NoisyType noisyType, Variable variable) {
        if (noisyType != NoisyType.NONE && variable.getKind() != VariableKind.PROBABILITY) {
            throw new UnsupportedOperationException(String.format("Noisy nodes do not support [%s] variables.", variable.getKind()));
        }
    }
}
