/*
 * Network listener that clears a CausalQueryValidator's cached unobserved-node list whenever it is
 * told of a change. It covers node, variable, link and state collection edits, as well as
 * distribution, noisy type, noisy order and observability changes. It registers itself with the
 * target network in its constructor. Each of its eight callbacks ignores its arguments and calls
 * the owner's invalidate.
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

final class InvalidatingMonitor implements NetworkMonitor {

    /**
     * The validator whose cache every callback clears.
     */
    private CausalQueryValidator owner;

    // This monitor notifies a CausalQueryValidator whenever the network changes,
    // so that its cached unobserved nodes are invalidated.

    public InvalidatingMonitor(Network target, CausalQueryValidator owner) {
        // Only the network is null-checked. The owner is stored before addMonitor runs, so any
        // callback made during or after registration already has the owner to call.
        if (target == null) {
            throw new NullPointerException();
        }
        this.owner = owner;
        target.addMonitor(this);
    }

    /**
     * The before flag is ignored, so invalidate can run both before and after a change. Clearing
     * an already cleared cache changes nothing, so the only cost is one later rescan.
     */
    @Override
    public final void nodeCollectionChange(int position, Node addedNode, Node removedNode, CollectionAction action, boolean before) {
        this.owner.invalidate();
    }

    @Override
    public final void variableCollectionChange(int position, Variable addedVariable, Variable removedVariable, CollectionAction action, boolean before) {
        this.owner.invalidate();
    }

    @Override
    public final void linkCollectionChange(int position, Link addedLink, Link removedLink, CollectionAction action, boolean before) {
        this.owner.invalidate();
    }

    @Override
    public final void statesCollectionChange(Variable variable, int position, State addedValue, State removedValue, CollectionAction action, boolean before) {
        this.owner.invalidate();
    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution) {
        this.owner.invalidate();
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newType, NoisyType oldType) {
        this.owner.invalidate();
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder newLinkOrder, NoisyOrder oldLinkOrder) {
        this.owner.invalidate();
    }

    /**
     * Observability changes are the case that directly alters which nodes count as UNOBSERVED.
     */
    @Override
    public final void causalObservabilityChanged(Node node, CausalObservability newCausalObservability, CausalObservability oldCausalObservability) {
        this.owner.invalidate();
    }
}
