package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;

import java.util.Map;

/**
 * A copy of a network with maps from the original's nodes and variables to the copy's, made for
 * decision graphs only. Decision graphs come with the issue "Decision graphs, noisy-node and tail
 * queries, conflict and base-evidence comparison"; until then making a copy throws.
 */
final class NetworkCopy
{

    private Network network;
    private Map<Node, Node> nodeMap;
    private Map<Variable, Variable> variableMap;

    /**
     * @throws UnsupportedOperationException Always, for now.
     */
    NetworkCopy(Network network)
    {
        throw new UnsupportedOperationException("Decision graphs come with the issue \"Decision graphs, noisy-node and tail queries, conflict and base-evidence comparison\".");
    }

    final Network getNetwork()
    {
        return network;
    }

    final Map<Node, Node> getNodeMap()
    {
        return nodeMap;
    }

    final Map<Variable, Variable> getVariableMap()
    {
        return variableMap;
    }

}
