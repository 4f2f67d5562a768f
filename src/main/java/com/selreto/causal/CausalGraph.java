/*
 * Holds the node lists of a causal query over one network and builds converted graphs from them.
 * Each converter first refuses a locked graph. It then copies the network and remaps every node
 * list onto the copy by node name. The backdoor or indirect converter then reworks that copy, so
 * it never receives the input graph's network or lists. During remapping, any node whose name the
 * target network lacks is dropped from its list.
 */
package com.selreto.causal;

import com.selreto.Network;

import java.util.ArrayList;
import java.util.List;

final class CausalGraph {

    public Network network;
    public List<CausalNode> nodes = new ArrayList<>();
    public List<CausalNode> exposures = new ArrayList<>();
    public List<CausalNode> conditioningNodes = new ArrayList<>();
    public boolean locked;

    /**
     * Each list is copied into the graph's own list, so later changes to the caller's lists do not
     * show here. A null conditioning list gives an empty one, while a null nodes or exposures list
     * throws on iteration.
     */
    public CausalGraph(Network network, List<CausalNode> nodes, List<CausalNode> exposures, List<CausalNode> conditioningNodes)
    {
        this.network = network;
        for (CausalNode node : nodes)
        {
            this.nodes.add(node);
        }
        for (CausalNode exposure : exposures)
        {
            this.exposures.add(exposure);
        }
        if (conditioningNodes != null)
        {
            for (CausalNode conditioningNode : conditioningNodes)
            {
                this.conditioningNodes.add(conditioningNode);
            }
        }
    }

    /**
     * Runs the backdoor converter with the proper option set on the copy's network and lists, and
     * returns that rewritten copy.
     */
    public static CausalGraph convertToBackdoorGraph(CausalGraph graph)
    {
        if (graph.locked)
        {
            throw new IllegalStateException();
        }

        // copyForNetwork remaps every list by name onto the fresh copy, so the converter only sees
        // nodes that belong to the network it rewrites.
        var clone = graph.copyForNetwork(graph.network.copy());

        var options = new BackdoorGraphOptions();
        options.setIsProper(true);
        BackdoorGraph.convert(clone.network, clone.nodes, clone.exposures, options);

        if (clone.locked)
        {
            throw new IllegalStateException();
        }

        return clone;
    }

    public static CausalGraph convertToIndirectGraph(CausalGraph graph)
    {
        if (graph.locked)
        {
            throw new IllegalStateException();
        }

        var clone = graph.copyForNetwork(graph.network.copy());

        var options = new IndirectGraphOptions();

        // Unlike the backdoor case, the indirect converter gets default options.
        IndirectGraph.convert(clone.network, clone.nodes, clone.exposures, options);

        if (clone.locked)
        {
            throw new IllegalStateException();
        }

        return clone;
    }

    // Maps causal nodes onto the nodes of the same name in another network, dropping missing ones.
    public static List<CausalNode> remapNodes(List<CausalNode> nodes, Network network)
    {
        var collection = new ArrayList<CausalNode>();
        for (var cn : nodes)
        {
            // The lookup is by node name and the time carries over unchanged, so (X, 2) in the
            // source becomes (X', 2), where X' is the target's node named like X.
            var n = network.getNodes().get(cn.getNode().getName(), false);
            if (n != null)
            {
                var cn2 = new CausalNode(n, cn.getTime());
                collection.add(cn2);
            }
        }
        return collection;
    }

    /**
     * Returns a graph over the given network with all three lists remapped by name and the same
     * locked flag, so copying a locked graph still gives a locked one.
     */
    public final CausalGraph copyForNetwork(Network network)
    {
        var re = new CausalGraph(
                network,
                remapNodes(nodes, network),
                remapNodes(exposures, network),
                remapNodes(conditioningNodes, network));
        re.locked = this.locked;
        return re;
    }
}
