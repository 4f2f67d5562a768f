/*
 * Network listener that clears a SensitivityToParameters instance's engine state on every
 * structural or parameter change. The constructor registers it with the network, after which each
 * callback (observability, distribution, link, node, noisy type, noisy order, state and variable
 * changes) makes the same single call, ignoring which item changed. Cached engine state therefore
 * never outlives a network edit.
 */
package com.selreto.analysis;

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

final class SensitivityMonitor implements NetworkMonitor {

    // Clears the owner's engine state whenever the network changes.
    public SensitivityMonitor(final Network network, SensitivityToParameters inference) {
        // A null network throws before registration, so no monitor is ever added to a missing
        // network.
        if (network == null) {
            throw new NullPointerException("network");
        }
        // From here the network holds this monitor and calls it on every change until it is
        // removed.
        network.addMonitor(this);
        this.owner = inference;
    }

    private SensitivityToParameters owner;

    @Override
    public final void causalObservabilityChanged(Node node, CausalObservability newCausalObservability, CausalObservability oldCausalObservability) {
        // Arguments are ignored because any change of this kind makes the owner's cached state
        // stale.
        owner.clearEngineState();
    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution) {
        owner.clearEngineState();
    }

    @Override
    public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean complete) {
        owner.clearEngineState();
    }

    @Override
    public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean complete) {
        owner.clearEngineState();
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType) {
        owner.clearEngineState();
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyOrder) {
        owner.clearEngineState();
    }

    @Override
    public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean complete) {
        owner.clearEngineState();
    }

    @Override
    public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean complete) {
        owner.clearEngineState();
    }
}
