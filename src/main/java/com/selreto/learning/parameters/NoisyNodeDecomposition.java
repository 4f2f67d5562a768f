/*
 * Holds the result of decomposing a noisy node: the named nodes, the added combining nodes and the
 * leak node. Package code fills it in, and callers read it through the public getters.
 */
package com.selreto.learning.parameters;

import com.selreto.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NoisyNodeDecomposition {
    private List<Node> nodes;
    private Map<String, Node> namedNodes;
    private Node leakNode;

    NoisyNodeDecomposition(){

        nodes = new ArrayList<Node>();
        namedNodes = new HashMap<String, Node>();
    }

    final void putNamedNode(String key, Node value){
        namedNodes.put(key, value);
    }

    final void addNode(Node node){
        nodes.add(node);
    }

    public final Map<String, Node> getNoiseNodes() {
        return namedNodes;
    }

    /**
     * Returns the leak node set by setLeakNode.
     */
    public final Node getNode() {
        return leakNode;
    }

    final void setLeakNode(Node leakNode) {
        this.leakNode = leakNode;
    }
}
