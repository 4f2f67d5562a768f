/*
 * Listens to a network and tells a LikelihoodSamplingInference when its cached state is out of
 * date. Structural events mark the structure stale, while a distribution change marks only the
 * sampler stale. The four collection callbacks carry an afterChange flag and act only when it is
 * true; the other callbacks act on every call.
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

final class LikelihoodSamplingMonitor implements NetworkMonitor
{
        private LikelihoodSamplingInference inference;

        /**
         * A null network throws NullPointerException before any registration; otherwise the
         * monitor registers itself with the network and then stores inference.
         */
        public LikelihoodSamplingMonitor(Network network, LikelihoodSamplingInference inference)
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
            // The before-change call is ignored, so staleness is marked only once the collection
            // holds its new content.
            if (afterChange)
            {
                inference.markStructureStale();
            }
        }

        @Override
        public final void variableCollectionChange(int index, Variable addItem, Variable removeItem, CollectionAction action, boolean afterChange)
        {
            if (afterChange)
            {
                inference.markStructureStale();
            }
        }

        @Override
        public final void linkCollectionChange(int index, Link addItem, Link removeItem, CollectionAction action, boolean afterChange)
        {
            if (afterChange)
            {
                inference.markStructureStale();
            }
        }

        @Override
        public final void statesCollectionChange(Variable variable, int index, State addItem, State removeItem, CollectionAction action, boolean afterChange)
        {
            if (afterChange)
            {
                inference.markStructureStale();
            }
        }

        @Override
        public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution)
        {
            // A distribution change leaves the structure flag alone and marks only the sampler
            // stale.
            inference.markSamplerStale();
        }

        @Override
        public final void noisyNodeTypeChanged(Node node, NoisyType newValue, NoisyType oldValue)
        {
            // Noisy type, noisy order and causal observability changes have no before/after flag,
            // so they mark the structure stale on each call.
            inference.markStructureStale();
        }

        @Override
        public final void noisyOrderChanged(Link link, NoisyOrder newValue, NoisyOrder oldValue)
        {
            inference.markStructureStale();
        }

        @Override
        public final void causalObservabilityChanged(Node node, CausalObservability newValue, CausalObservability oldValue)
        {
            // mark as stale in case the causal observability changes
            inference.markStructureStale();
        }
  
}
