package com.selreto.causal;

import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.inference.Evidence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Converts a network to its underlying indirect graph for a given intervention query.
 *
 */
public final class IndirectGraph {

    /**
     * Static methods only.
     */
    private IndirectGraph() {

    }

    /**
     * Converts the network to its underlying indirect graph for a given intervention query/
     *
     * @param network network
     * @param evidence evidence (observations and interventions)
     * @param query query distribution
     * @param options indirect graph options
     * @exception NullPointerException if network is null
     * @exception NullPointerException if evidence is null
     * @exception NullPointerException if query is null
     * @exception NullPointerException if options is null
     * @exception IllegalArgumentException if query has zero variables
     * @exception IllegalArgumentException if the query does not contain any causal nodes
     */
    public static void convert(Network network, Evidence evidence, Distribution query, IndirectGraphOptions options) {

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

        if (query.getSortedVariables().size() == 0) {
            throw new IllegalArgumentException("query cannot have zero variables.");
        }

        List<CausalNode> outcomes;
        outcomes = CausalUtils.getQueryCausalNodes(query, "IndirectGraph");

        if (outcomes.size() == 0) {
            throw new IllegalArgumentException("outcomes cannot be empty.");
        }

        List<CausalNode> treatments = new ArrayList<>();

        // Only the first list collected from the evidence is used as treatments. The second list
        // is discarded.
        CausalUtils.collectEvidenceNodes(evidence, treatments, new ArrayList<>());

        convert(network, treatments, outcomes, options);

    }

    /**
     * Converts the network to its underlying indirect graph for the given intervention query, and modifies the network in
     * place.
     *
     * @param network network
     * @param treatments treatments that are forced
     * @param outcomes outcomes that are being queried
     * @param options indirect graph options
     * @exception NullPointerException if network is null
     * @exception NullPointerException if treatments is null
     * @exception NullPointerException if outcomes is null
     * @exception NullPointerException if options is null
     * @exception IllegalArgumentException if outcomes is empty
     * @exception UnsupportedOperationException if a treatment node has a time-point
     */
    public static void convert(Network network, List<CausalNode> treatments, List<CausalNode> outcomes, IndirectGraphOptions options) {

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

        // Empty outcomes are rejected. Empty treatments are allowed and leave the network
        // unchanged.
        if (outcomes.size() == 0) {
            throw new IllegalArgumentException("outcomes cannot be empty.");
        }

        // remove links from treatments that go directly to outcome nodes

        List<Link> linksToRemove = new ArrayList<>();

        HashSet<CausalNode> outcomeNodes = CausalUtils.toNodeSet(outcomes);

        for (CausalNode tnn : treatments) {

            // Links are only collected in this loop. A timed treatment therefore throws before any
            // link is removed, and the network is left untouched.
            if (tnn.getTime() != null) {
                throw new UnsupportedOperationException("Time not supported.");
            }

            for (Link link : tnn.getNode().getLinksOut()) {
                Node child = link.getTo();
                // The child is wrapped as a CausalNode with no time before the membership test.
                if (outcomeNodes.contains(new CausalNode(child))) {
                    linksToRemove.add(link);
                }
            }
        }

        // Removal is deferred until after the loop, so getLinksOut is not modified while it is
        // being iterated.
        for (Link link : linksToRemove) {

            network.getLinks().remove(link);

        }

    }

}
