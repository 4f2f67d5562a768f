package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.causal.NoisyNetworkInference;
import com.selreto.causal.Ref;

import java.util.Map;

/**
 * Answers queries on networks with noisy nodes, which the engines cannot query themselves: the
 * causal NoisyNetworkInference expands the noisy nodes on a copy of the network and queries it on
 * an engine from the factory.
 */
final class CausalInferenceHelper extends NoisyNetworkInference
{

    /**
     * @param network The network queried.
     * @param factory Creates the engine that will answer the query on an expanded copy.
     */
    CausalInferenceHelper(Network network, InferenceFactory factory)
    {
        super(network, factory);
    }

    /**
     * Returns false when no node of the network is noisy, so the engine answers the query itself.
     * The node info in the holder is written back even when the query throws.
     */
    boolean query(Inference inference, Evidence evidence, QueryOptions options, QueryOutput output, boolean copyValues,
                  Holder<Map<Node, TopologicalSortNodeInfo>> nodeInfo) throws InconsistentEvidenceException
    {
        Ref<Map<Node, TopologicalSortNodeInfo>> ref = new Ref<>(nodeInfo.value);
        try
        {
            return queryWithEvidence(inference, evidence, options, output, copyValues, ref);
        }
        finally
        {
            nodeInfo.value = ref.value;
        }
    }

}
