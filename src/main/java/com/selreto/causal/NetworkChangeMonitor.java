/*
 * Registers itself with a network and makes the causal inference drop its cached node information
 * whenever the network's structure changes. The node, variable, link and state collection
 * callbacks act only when a change is flagged complete, so calls with complete false do nothing.
 * Noisy type, noisy order and causal observability changes clear on every call, with no flag to
 * check. Distribution changes are ignored and leave the cached information in place. The class
 * holds no state of its own beyond the inference it notifies, so every callback reduces to a
 * clearNodeInfo call or nothing.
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

final class NetworkChangeMonitor implements NetworkMonitor {

    /**
     * The inference whose clearNodeInfo is called on each relevant change; it is fixed at
     * construction.
     */
    private CausalInferenceBase causalInference;

    public NetworkChangeMonitor(Network network, CausalInferenceBase causalInference)
        {
            // Only the network is checked, because it is used immediately for registration.
            if (network == null) {
                throw new NullPointerException("network");
            }

            // From here on, the network can deliver the callbacks below to this monitor.
            network.addMonitor(this);

            this.causalInference = causalInference;
        }

        @Override
        public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean complete) {
            // Clears once per change, when it is flagged complete; calls with complete false leave
            // the cache untouched.
            if (complete) {
                causalInference.clearNodeInfo();
            }
        }

        @Override
        public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean complete) {
            if (complete) {
                causalInference.clearNodeInfo();
            }
        }

        @Override
        public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean complete) {
            if (complete) {
                causalInference.clearNodeInfo();
            }
        }

        @Override
        public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean complete) {
            if (complete) {
                causalInference.clearNodeInfo();
            }
        }

        /**
         * Distribution edits do not reach clearNodeInfo.
         */
        @Override
        public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution) {
            // ignore
        }

        @Override
        public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType) {
            // There is no completeness flag here, so every notification clears the cache.
            causalInference.clearNodeInfo();
        }

        @Override
        public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyType) {
            causalInference.clearNodeInfo();
        }

        @Override
        public final void causalObservabilityChanged(Node node, CausalObservability newCausalObservability, CausalObservability oldCausalObservability) {
            causalInference.clearNodeInfo();
        }
}
