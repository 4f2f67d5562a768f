/*
 * Turns a causal network into a backdoor graph in place by deleting outgoing links of the
 * treatment nodes. The evidence/query overload derives treatments from the evidence and outcomes
 * from the query, then delegates to the list overload. In proper mode only links into nodes in the
 * reachable-between set of treatments and outcomes are cut; otherwise every outgoing treatment
 * link is cut. Links are gathered first and deleted afterwards.
 */
package com.selreto.causal;

import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.inference.Evidence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Implements a method to convert a causal network into a backdoor graph. */
public final class BackdoorGraph {

    /**
     * No instances; conversion is exposed only through the static methods.
     */
    private BackdoorGraph() {
    }



    public static void convert(Network network, Evidence evidence, Distribution query, BackdoorGraphOptions options)
    {
        if (network == null) {
            throw new NullPointerException("Network");
        }
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        if (query == null) {
            throw new NullPointerException("query");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }

        // Checked before mapping the query to nodes, so a query with no variables fails with this
        // message.
        if (query.getSortedVariables().size() == 0) {
            throw new IllegalArgumentException("query cannot have zero variables.");
        }
        List<CausalNode> outcomeNodes = CausalUtils.getQueryCausalNodes(query, "BackdoorGraph");
        if (outcomeNodes.size() == 0) {
            throw new IllegalArgumentException("outcomes cannot be empty.");
        }

        List<CausalNode> exposureNodes = new ArrayList<CausalNode>();
        List<CausalNode> conditioningNodes = new ArrayList<CausalNode>();

        // Splits the evidence into treatment nodes and other evidence nodes; only the treatment
        // nodes go on to the conversion.
        CausalUtils.collectEvidenceNodes(evidence, exposureNodes, conditioningNodes);

        convert(network, exposureNodes, outcomeNodes, options);
    }


    public static void convert(Network network, List<CausalNode> treatments, List<CausalNode> outcomes, BackdoorGraphOptions options)
    {
        if (network == null) {
            throw new NullPointerException("Network");
        }
        if (treatments == null) {
            throw new NullPointerException("treatments");
        }
        if (outcomes == null) {
            throw new NullPointerException("outcomes");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }

        if (treatments.size() == 0) {
            throw new IllegalArgumentException("treatments cannot be empty.");
        }

        if (outcomes.size() == 0) {
            throw new IllegalArgumentException("outcomes cannot be empty.");
        }


        // Stays null when not proper; it is read only inside the proper branch below.
        HashSet<CausalNode> reachableNodes = null;
        if (options.getIsProper()) {
            // only look at nodes reachable between the treatments/outcomes
            reachableNodes = new HashSet<CausalNode>(CausalUtils.getReachableBetween(treatments, outcomes));
        }

        // Removal is deferred until after traversal, so the link collections being iterated are
        // not changed mid-loop.
        HashSet<Link> linksToRemove = new HashSet<Link>();
        for (CausalNode treatment : treatments) {
            if (treatment.getTime() != null) {
                throw new UnsupportedOperationException("Time not supported.");
            }

            for (Link out : treatment.getNode().getLinksOut()) {
                Node child = out.getTo();

                boolean outcomeContainsChild;
                if (options.getIsProper()) {
                    // For T→M and T→Z, where only M is in the reachable set, only T→M is marked.
                    outcomeContainsChild = reachableNodes.contains(new CausalNode(child));
                }
                else {
                    // not proper: every outgoing link of the treatments is removed
                    outcomeContainsChild = true;
                }
                if (outcomeContainsChild) {
                    linksToRemove.add(out);
                }

            }
        }

        // Mutates the caller's network directly; pass a copy to keep the original structure.
        for (Link l : linksToRemove)
        {
            network.getLinks().remove(l);
        }
    }
}
