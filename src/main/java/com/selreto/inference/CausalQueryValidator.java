/*
 * Rejects causal queries that an algorithm cannot answer. Direct effects are always refused, and
 * DO interventions are refused when the network has unobserved nodes. The list of unobserved nodes
 * is cached and rebuilt only when needed. An InvalidatingMonitor registered on the network clears
 * that cache through invalidate() on network changes, so the next validation rescans the nodes.
 */
package com.selreto.inference;

import com.selreto.CausalObservability;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.List;

final class CausalQueryValidator {

    private Network network;
    /**
     * Cached result of findUnobservedNodes; null means it must be rebuilt before use.
     */
    private List<Node> unobservedNodes;

    /** The network holds its monitors weakly, so this keeps its own. */
    private final InvalidatingMonitor monitor;

    public CausalQueryValidator(Network network) {
        if (network == null) {
            throw new NullPointerException("network");
        }
        this.network = network;

        // The monitor registers with the network here, so network changes reach invalidate from
        // construction on.
        monitor = new InvalidatingMonitor(network, this);

        // Fills the cache at construction, so the first validation skips the scan unless the
        // network changed in between.
        ensureUnobservedNodes();
    }

    /**
     * Throws UnsupportedOperationException for a direct effect kind, or when unobserved nodes
     * exist and any evidence variable has a DO intervention. A DO counts whether it is on the
     * variable's plain evidence or on any time step of temporal evidence.
     */
    public final void validateCausalQuery(Evidence evidence, String algorithmName, CausalEffectKind effectKind, boolean allowUnobservedInterventions) {

        // Checked before the unobserved-node test, so a direct-effect query fails even on a
        // network with no unobserved nodes.
        if (effectKind == CausalEffectKind.DIRECT) {
            throw new UnsupportedOperationException(
                    "This algorithm [" + (algorithmName) + "] does not currently support calculation of direct causal effects."
                 + "  Consider using one of the custom causal algorithms that support direct effects.");
        }

        // Rescans if a network change cleared the cache since the last call.
        ensureUnobservedNodes();
        List<Node> unobservedNodes = this.unobservedNodes;
        if (unobservedNodes.size() == 0) {
            return;      // no unobserved nodes, no work!
        }

        // Sized to the evidence count so getVariables can fill it with every variable that has
        // evidence.
        Variable[] variables = new Variable[evidence.size()];
        evidence.getVariables(variables);

        boolean found = false;
        int x = 0;
        while (x < variables.length) {
            // find any do
            Variable variable = variables[x];
            EvidenceTypes types = evidence.getEvidenceTypes(variable);
            if (types.getInterventionType() == InterventionType.DO) {
                found = true;
                break;
            } else {
                // Temporal evidence can carry a DO at a single step, so each step from 0 to
                // maxTime inclusive is checked; for example, a maxTime of 2 checks steps 0, 1 and
                // 2.
                if (types.getEvidenceType() == EvidenceType.TEMPORAL) {
                    Integer maxTime = evidence.getMaxTime(variable);
                    int y = 0;
                    while (true) {
                        if (y <= maxTime) {
                            EvidenceTypes types2 = evidence.getEvidenceTypes(variable, y);
                            if (types2.getInterventionType() == InterventionType.DO) {
                                found = true;
                                break;
                            } else {
                                ++y;
                                continue;
                            }
                        }
                        break;
                    }
                }
            }
            // One DO is enough to reject the query, so the scan stops at the first one found.
            if (found) {
                break;
            } else {
                ++x;
                continue;
            }
        }

        if (found) {
            throw new UnsupportedOperationException(
                    "This algorithm [" + (algorithmName) + "] does not currently support interventions when Unobserved Causal nodes are present."
                    + "  Consider using one of the custom causal algorithms that support unobserved confounders."
                );
        }

    }

    private void ensureUnobservedNodes() {
        if (this.unobservedNodes == null) {
            findUnobservedNodes();
        }
    }

    /**
     * Checks every node in network order and keeps those whose causal observability is UNOBSERVED.
     */
    private void findUnobservedNodes() {
        List<Node> list = new ArrayList<Node>();

        int x = 0;
        while (x < network.getNodes().size()) {
            Node node = network.getNodes().get(x);
            if (node.getCausalObservability() == CausalObservability.UNOBSERVED) {
                list.add(node);
            }
            ++x;
        }
        this.unobservedNodes = list;
    }

    /**
     * Only clears the cache; the list is rebuilt on the next ensureUnobservedNodes call.
     */
    public final void invalidate() {
        unobservedNodes = null;
    }

}
