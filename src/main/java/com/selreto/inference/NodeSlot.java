package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One node at one time slice in loopy belief propagation: its prior with the evidence entered,
 * the messages exchanged with its parents and children, and its belief.
 *
 * <p>
 * The incoming arrays follow the node's links in: entry k is the message from the parent of link
 * k, over the parent's variables. The outgoing arrays follow its links out: entry k is the message
 * from the child of link k, over this node's variables. An entry is null where the link does not
 * apply at this slot.
 * </p>
 */
final class NodeSlot {

    private final Node node;
    private final Integer time;

    Distribution prior;
    Distribution belief;
    Distribution[] incomingMessages;
    Distribution[] updatedIncomingMessages;
    Distribution[] outgoingMessages;
    Distribution[] updatedOutgoingMessages;
    Map<ExpressionContext, Integer> incomingIndexes;
    Map<ExpressionContext, Integer> outgoingIndexes;

    /**
     * @param node The node.
     * @param time The time slice, or null for a node that is not temporal.
     */
    NodeSlot(Node node, Integer time) {
        this.node = node;
        this.time = time;
    }

    final Node getNode() {
        return node;
    }

    /**
     * Sets the prior and the belief, and starts every message that applies at this slot uniform.
     *
     * @param evidence The evidence entered into the prior.
     * @param maxTime The last time slice; messages to children past it are null.
     * @param terminalTime The time a terminal node reads its temporal parents at, or null.
     */
    final void initialize(Evidence evidence, int maxTime, Integer terminalTime) {

        boolean terminal = node.getTemporalType() == TemporalType.TERMINAL;
        // the time the node's distribution applies at
        Integer at = terminal ? terminalTime : time;

        prior = createPrior(evidence, at);
        belief = uniform(node, time);

        int incomingCount = node.getLinksIn().size();
        incomingMessages = new Distribution[incomingCount];
        updatedIncomingMessages = new Distribution[incomingCount];
        incomingIndexes = new HashMap<ExpressionContext, Integer>();

        for (int k = 0; k < incomingCount; k++) {
            Link link = node.getLinksIn().get(k);
            Node parent = link.getFrom();
            incomingIndexes.put(new ExpressionContext(parent, link.getTemporalOrder()), k);

            Integer parentTime = null;
            if (parent.getTemporalType() == TemporalType.TEMPORAL) {
                parentTime = (at == null ? 0 : at) - link.getTemporalOrder();
                if (parentTime < 0) {
                    continue;
                }
            }
            // initial parents only send to the first time slice
            if (parent.getTemporalType() == TemporalType.INITIAL && node.getTemporalType() == TemporalType.TEMPORAL && time != 0) {
                continue;
            }
            incomingMessages[k] = uniform(parent, parentTime);
        }

        int outgoingCount = node.getLinksOut().size();
        outgoingMessages = new Distribution[outgoingCount];
        updatedOutgoingMessages = new Distribution[outgoingCount];
        outgoingIndexes = new HashMap<ExpressionContext, Integer>();

        for (int k = 0; k < outgoingCount; k++) {
            Link link = node.getLinksOut().get(k);
            Node child = link.getTo();
            outgoingIndexes.put(new ExpressionContext(child, link.getTemporalOrder()), k);

            // a function child takes no part in the messages
            if (CallStackScope.isFunctionNode(child, true)) {
                continue;
            }
            if (time != null) {
                if (child.getTemporalType() == TemporalType.TEMPORAL && time + link.getTemporalOrder() > maxTime) {
                    continue;
                }
                // a terminal child reads this node at the terminal time only
                if (child.getTemporalType() == TemporalType.TERMINAL && time != (terminalTime == null ? 0 : terminalTime)) {
                    continue;
                }
            }
            outgoingMessages[k] = uniform(node, time);
        }
    }

    /**
     * The node's distribution at the time (its first one when the time is null), shifted to it,
     * with the evidence on the node's variables entered: hard evidence zeroes the other states,
     * soft evidence multiplies its likelihoods in. An intervened node keeps only the indicator of
     * its state, whatever its parents. The result is locked, so messages are multiplied into
     * copies of it.
     */
    private Distribution createPrior(Evidence evidence, Integer at) {

        Distribution distribution = at == null ? node.getDistribution() : node.getDistributions().findForTimeWithOrder(at).getDistribution();

        if (distribution == null) {
            throw new IllegalStateException(String.format("A distribution was not specified for node [%s].", node.getName()));
        }

        Distribution result = distribution.copy();
        if (at != null) {
            result.timeShift(at);
        }

        Table table = result.getTable();

        for (Variable variable : node.getVariables()) {
            if (evidence.getEvidenceTypes(variable, time).getInterventionType() == InterventionType.DO) {
                table.setAll(1.0);
            }
        }

        for (Variable variable : node.getVariables()) {
            EvidenceType type = evidence.getEvidenceType(variable, time);
            if (type != EvidenceType.HARD && type != EvidenceType.SOFT) {
                continue;
            }
            double[] likelihoods = new double[variable.getStates().size()];
            evidence.getStates(variable, likelihoods, time);
            Table evidenceTable = new Table(new VariableContext(variable, time));
            evidenceTable.copyFrom(likelihoods);
            table.multiplyInPlace(evidenceTable);
        }

        result.setLocked(true);
        return result;
    }

    /**
     * A table over the node's variables at the time, each state equally likely.
     */
    private static Table uniform(Node node, Integer time) {
        List<VariableContext> contexts = new ArrayList<VariableContext>();
        for (Variable variable : node.getVariables()) {
            contexts.add(new VariableContext(variable, time));
        }
        Table table = new Table(contexts);
        table.setAll(1.0 / table.size());
        return table;
    }
}
