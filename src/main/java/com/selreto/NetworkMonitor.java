package com.selreto;

/**
 * Receives notifications of changes to a {@link Network}.
 * Collection changes are reported twice: before the change, with {@code afterChange} false, and
 * after it, with {@code afterChange} true.
 *
 * @see Network#addMonitor(NetworkMonitor)
 */
public interface NetworkMonitor {

    /**
     * Called when a node is added to or removed from the network.
     */
    void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean afterChange);

    /**
     * Called when a variable is added to or removed from the network.
     */
    void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean afterChange);

    /**
     * Called when a link is added to or removed from the network.
     */
    void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean afterChange);

    /**
     * Called when a state is added to or removed from a variable.
     */
    void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean afterChange);

    /**
     * Called when a node distribution changes.
     */
    void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution);

    /**
     * Called when the noisy type of a node changes.
     */
    void noisyNodeTypeChanged(Node node, NoisyType newValue, NoisyType oldValue);

    /**
     * Called when the noisy order of a link changes.
     */
    void noisyOrderChanged(Link link, NoisyOrder newValue, NoisyOrder oldValue);

    /**
     * Called when the causal observability of a node changes.
     */
    void causalObservabilityChanged(Node node, CausalObservability newValue, CausalObservability oldValue);
}
