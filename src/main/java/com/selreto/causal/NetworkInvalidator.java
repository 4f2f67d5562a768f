/*
 * Turns every structural or distribution change on a network into a reset of one
 * NoisyNetworkInference. The constructor registers the instance as a monitor of the network. Each
 * callback calls the owner's reset whatever the change, its index, or whether it came from a
 * monitor call. That reset drops the owner's internal copy, so its next query rebuilds everything
 * from the current network.
 */
package com.selreto.causal;

import com.selreto.CausalObservability;
import com.selreto.CollectionAction;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.NetworkMonitor;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.NoisyOrder;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Variable;

final class NetworkInvalidator implements NetworkMonitor {
    private NoisyNetworkInference owner;
    /**
     * A null network throws before registration, so no monitor is ever added for it.
     */
    public NetworkInvalidator(Network network, NoisyNetworkInference owner)
    {
        if (network == null)
            throw new NullPointerException();
        this.owner = owner;
        network.addMonitor(this);
    }
    /**
     * Additions, removals and other collection actions are not told apart; any of them invalidates
     * the owner.
     */
    @Override
    public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean isMonitorCall)
            {
                this.owner.reset();
            }

    @Override
    public final void variableCollectionChange(int nodeIndex, Variable add, Variable remove, CollectionAction action, boolean isMonitorCall) {
        this.owner.reset();
    }

    @Override
    public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean isMonitorCall)
            {

                this.owner.reset();
            }

    @Override
    public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean isMonitorCall)
            {
                this.owner.reset();
            }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution distribution, Distribution oldDistribution) {
        this.owner.reset();
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType value, NoisyType oldValue) {
        this.owner.reset();
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder value, NoisyOrder oldValue) {
        this.owner.reset();
    }

    @Override
    public final void causalObservabilityChanged(Node node, CausalObservability value, CausalObservability oldValue) {
        this.owner.reset();
    }
}
