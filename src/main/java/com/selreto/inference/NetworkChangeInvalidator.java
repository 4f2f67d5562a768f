/*
 * Watches a network and discards a DecisionInference's cached state on every change it is told
 * about. Node, variable, link and state collection changes, distribution changes, noisy type and
 * order changes, and causal observability changes all call owner.reset, so the next query rebuilds
 * from the current network.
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

final class NetworkChangeInvalidator implements NetworkMonitor{

    /**
     * Receives every reset; it is stored as given, without a null check.
     */
    private DecisionInference owner;

    /**
     * Creates a new invalidator and attaches to the specified network.
     */
    public NetworkChangeInvalidator(Network network, DecisionInference owner){

        // A null network throws before anything is registered.
        if (network == null){
            throw new NullPointerException();
        }
        this.owner = owner;
        // Registers in the constructor, so the invalidator is active as soon as it exists.
        network.addMonitor(this);

    }

    /**
     * Every callback ignores its arguments. reset only sets two fields to null, so repeated events
     * cost little.
     */
    @Override
    public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean complete){
        owner.reset();
    }

    @Override
    public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean complete){
        owner.reset();
    }

    @Override
    public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean complete){
        owner.reset();
    }

    @Override
    public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean complete){
        owner.reset();
    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution){
        owner.reset();
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType){
        owner.reset();
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyType){
        owner.reset();
    }

    @Override
    public final void causalObservabilityChanged(Node node, CausalObservability newCausalObservability, CausalObservability oldCausalObservability){
        owner.reset();
    }

}
