/*
 * Keeps a loopy belief inference in step with the edits to its network. The constructor registers
 * the listener as a network monitor, and each callback then sets a flag on the inference. Edits to
 * nodes, variables, links or states, and changes to noisy type, noisy order or causal
 * observability, ask for a rebuild. A changed distribution asks only for a reset.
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
 * Network listener that tells the loopy belief inference when its slots must be rebuilt or reset.
 */
final class EvidenceListener implements NetworkMonitor
{
        /**
         * Every callback reports to this inference.
         */
        private LoopyBeliefInference inference;

        /**
         * Registers itself on the network. A null network throws before registration.
         */
        public EvidenceListener(Network network, LoopyBeliefInference inference)
        {
            if (network == null)
            {
                throw new NullPointerException("network");
            }
            network.addMonitor(this);
            this.inference = inference;
        }

        @Override
        public final void nodeCollectionChange(int index, Node addItem, Node removeItem, CollectionAction action, boolean afterChange)
        {
            // Only the call made after the change marks a rebuild, so a call with afterChange
            // false leaves the inference untouched; the three collection callbacks below follow
            // the same rule.
            if (afterChange)
            {
                inference.markNeedsRebuild();
            }
        }

        @Override
        public final void variableCollectionChange(int index, Variable addItem, Variable removeItem, CollectionAction action, boolean afterChange)
        {
            if (afterChange)
            {
                inference.markNeedsRebuild();
            }
        }

        @Override
        public final void linkCollectionChange(int index, Link addItem, Link removeItem, CollectionAction action, boolean afterChange)
        {
            if (afterChange)
            {
                inference.markNeedsRebuild();
            }
        }

        @Override
        public final void statesCollectionChange(Variable variable, int index, State addItem, State removeItem, CollectionAction action, boolean afterChange)
        {
            if (afterChange)
            {
                inference.markNeedsRebuild();
            }
        }

        @Override
        public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution)
        {
            // No afterChange flag comes with this callback, so the reset is requested on every
            // call. The network's structure stays as it is, which is why a reset is asked for here
            // and not a rebuild.
            inference.markNeedsReset();
        }

        @Override
        public final void noisyNodeTypeChanged(Node node, NoisyType newValue, NoisyType oldValue)
        {
            // A noisy type change asks for a full rebuild, like the noisy order and causal
            // observability changes below.
            inference.markNeedsRebuild();
        }

        @Override
        public final void noisyOrderChanged(Link link, NoisyOrder newValue, NoisyOrder oldValue)
        {
            inference.markNeedsRebuild();
        }

        @Override
        public final void causalObservabilityChanged(Node node, CausalObservability newValue, CausalObservability oldValue)
        {
            inference.markNeedsRebuild();
        }
}
