/*
 * Listens to network changes and forwards those touching evidence to the DefaultEvidence it was
 * built with: changes to the network's variable collection and to any variable's state collection.
 * All other notifications (nodes, links, distributions, noisy types and orders, causal
 * observability) are received and ignored. The monitor registers itself with the network in its
 * constructor, so creating it is enough to start forwarding.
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

final class EvidenceMonitor implements NetworkMonitor
{

    private DefaultEvidence evidence;

    /**
     * The evidence field is assigned before addMonitor, so any notification arriving after
     * registration finds it set.
     */
    public EvidenceMonitor(Network network, DefaultEvidence evidence)
    {
        this.evidence = evidence;
        network.addMonitor(this);
    }

    @Override
    public final void nodeCollectionChange(int index, Node newValue, Node oldValue,
            CollectionAction collectionAction, boolean final_)
    {
    }

    @Override
    public final void variableCollectionChange(int index, Variable newValue,
            Variable oldValue, CollectionAction collectionAction, boolean final_)
    {
        // Only the index, new variable, action and final_ flag are passed on; the old variable is
        // not.
        evidence.onVariableCollectionChanged(index, newValue, collectionAction, final_);
    }

    @Override
    public final void linkCollectionChange(int index, Link newValue, Link oldValue,
            CollectionAction collectionAction, boolean final_)
    {
    }

    @Override
    public final void statesCollectionChange(Variable v, int index,
            State newValue, State oldValue, CollectionAction collectionAction, boolean final_)
    {
        // The state objects are not passed on, only the owning variable, index, action and final_
        // flag.
        evidence.onStatesCollectionChanged(v, index, collectionAction, final_);
    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key,
            NodeDistributionKind kind, Distribution newValue, Distribution oldValue)
    {
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newValue,
            NoisyType oldValue)
    {
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder newValue,
            NoisyOrder oldValue)
    {
    }

    @Override
    public final void causalObservabilityChanged(Node node, CausalObservability newValue, CausalObservability oldValue)
    {
    }

}
