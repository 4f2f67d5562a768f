/*
 * Records what expanding one noisy node added: the split nodes keyed by name, where a repeated
 * name keeps the last node, and the combining nodes in the order they were added.
 */
package com.selreto.causal;

import com.selreto.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NoisyNodeExpansion {
    private List<Node> leakNodes = new ArrayList<Node>();

    public NoisyNodeExpansion(){
        nodesByName = new HashMap<String, Node>();
    }

    final void addNamedNode(String name, Node node)
    {
        nodesByName.put(name,node);
    }
    final void addNode(Node node)
    {
        leakNodes.add(node);
    }


    private Map<String,Node> nodesByName;


}
