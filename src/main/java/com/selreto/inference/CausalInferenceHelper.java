package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.TopologicalSortNodeInfo;

import java.util.Map;

/**
 * Answers queries on networks with noisy nodes, which the engines cannot query themselves. Those
 * come with the issue "Decision graphs, noisy-node and tail queries, conflict and base-evidence
 * comparison"; until then they throw.
 */
final class CausalInferenceHelper
{

    private final Network network;

    /**
     * @param network The network queried.
     * @param factory Creates the engine that will answer the query on an expanded copy.
     */
    CausalInferenceHelper(Network network, InferenceFactory factory)
    {
        this.network = network;
    }

    /**
     * Returns false when no node of the network is noisy, so the engine answers the query itself.
     * @throws UnsupportedOperationException When a node is noisy.
     */
    boolean query(Inference inference, Evidence evidence, QueryOptions options, QueryOutput output, boolean copyValues,
                  Holder<Map<Node, TopologicalSortNodeInfo>> nodeInfo) throws InconsistentEvidenceException
    {
        for (Node node : network.getNodes())
        {
            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                throw new UnsupportedOperationException("Networks with noisy nodes come with the issue \"Decision graphs, noisy-node and tail queries, conflict and base-evidence comparison\".");
            }
        }
        return false;
    }

}
