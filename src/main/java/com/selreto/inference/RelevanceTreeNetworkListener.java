/*
 * Turns network change events into calls on the relevance tree inference. Collection changes to
 * nodes, variables, links or states, and changes of noisy type, noisy order or causal
 * observability, call markStructureDirty. A changed node distribution calls only markResetPending.
 */
package com.selreto.inference;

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

/**
 * Network listener that tells the relevance tree inference when the network's structure or
 * distributions have changed.
 */
final class RelevanceTreeNetworkListener implements NetworkMonitor
{
    private final RelevanceTreeInference inference;

    /**
     * Registers itself on the network, which then calls back into this listener.
     */
    RelevanceTreeNetworkListener(Network network, RelevanceTreeInference inference)
    {
        // Fails with the parameter name before anything is registered.
        if (network == null)
        {
            throw new NullPointerException("network");
        }
        // From here the network calls back into this listener on each change it reports.
        network.addMonitor(this);
        this.inference = inference;
    }

    @Override
    public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean afterChange)
    {
        // Only the call made after the change acts; the call made before it is ignored.
        if (afterChange)
        {
            inference.markStructureDirty();
        }
    }

    @Override
    public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean afterChange)
    {
        if (afterChange)
        {
            inference.markStructureDirty();
        }
    }

    @Override
    public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean afterChange)
    {
        if (afterChange)
        {
            inference.markStructureDirty();
        }
    }

    @Override
    public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean afterChange)
    {
        if (afterChange)
        {
            inference.markStructureDirty();
        }
    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution)
    {
        // The one event that calls markResetPending instead of markStructureDirty; it has no
        // afterChange flag, so it acts on every call.
        inference.markResetPending();
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newValue, NoisyType oldValue)
    {
        // These events carry no afterChange flag, so each call marks the structure dirty at once.
        inference.markStructureDirty();
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder newValue, NoisyOrder oldValue)
    {
        inference.markStructureDirty();
    }

    @Override
    public final void causalObservabilityChanged(Node node, CausalObservability newValue, CausalObservability oldValue)
    {
        inference.markStructureDirty();
    }

}
