package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;

import java.util.HashMap;
import java.util.Map;

/**
 * A copy of a network with maps between the original's nodes and variables and the copy's, made
 * for decision graphs.
 */
final class NetworkCopy
{

    private Network network;
    private Map<Node, Node> nodeMap;
    private Map<Variable, Variable> variableMap;

    /**
     * Copies the network and pairs the original's nodes and variables with the copy's by index, as
     * the copy keeps their order.
     */
    NetworkCopy(Network network)
    {
        this.network = network.copy();
        this.nodeMap = new HashMap<Node, Node>();
        this.variableMap = new HashMap<Variable, Variable>();

        for (int i = 0; i < network.getNodes().size(); i++)
        {
            nodeMap.put(network.getNodes().get(i), this.network.getNodes().get(i));
        }

        for (int i = 0; i < network.getVariables().size(); i++)
        {
            Variable original = network.getVariables().get(i);
            Variable copy = this.network.getVariables().get(i);
            // One map serves both directions: evidence and queries go from original to copy,
            // results come back from copy to original.
            variableMap.put(original, copy);
            variableMap.put(copy, original);
        }
    }

    /**
     * Gets the copy.
     */
    final Network getNetwork()
    {
        return network;
    }

    /**
     * Gets the map from each node of the original to its copy.
     */
    final Map<Node, Node> getNodeMap()
    {
        return nodeMap;
    }

    /**
     * Gets the map from each variable of the original to its copy and back.
     */
    final Map<Variable, Variable> getVariableMap()
    {
        return variableMap;
    }

}
