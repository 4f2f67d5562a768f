/*
 * Classifies each test node relative to a set of source nodes, given some evidence. A tracker
 * sized to the network's node count is queried from the source nodes up to a chain time derived
 * from the evidence and the source times. Each test node is then reported as fully instantiated if
 * every one of its variables has hard evidence at its time, and otherwise as d-separated or
 * d-connected according to the tracker. The untimed overload fills both time lists with nulls and
 * delegates. Results keep the order of testNodes.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Variable;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;

import java.util.Arrays;
import java.util.List;

/**
 * A static class to test whether nodes are d-separated or not.
 */
public final class DSeparation {

    private DSeparation() {
    }

    /**
     * Test whether nodes are d-separated in a network (assuming no time series)
     * <p/>
     * This may be used to
     * detect conditional dependence and independence based
     * on a set of nodes and conditional evidence.
     */
    public static DSeparationOutput calculate(
            final Network network,
            final List<Node> sourceNodes,
            final List<Node> testNodes,
            final Evidence evidence,
            final DSeparationOptions options) {

        // These two lists are checked here because their sizes are read before delegating, and the
        // full overload checks everything again.
        if (sourceNodes == null) {
            throw new NullPointerException("sourceNodes");
        }
        if (testNodes == null) {
            throw new NullPointerException("testNodes");
        }

        // Arrays.asList over a new Integer array gives a fixed-size list of nulls whose length
        // matches its node list, so the count checks below pass.
        return calculate(
                network,
                sourceNodes,
                Arrays.asList(new Integer[sourceNodes.size()]),
                testNodes,
                Arrays.asList(new Integer[testNodes.size()]),
                evidence,
                options);
    }

    /**
     * Test whether nodes, each at an optional time, are d-separated in a network.
     */
    public static DSeparationOutput calculate(
            final Network network,
            final List<Node> sourceNodes,
            final List<Integer> sourceTimes,
            final List<Node> testNodes,
            final List<Integer> testTimes,
            final Evidence evidence,
            final DSeparationOptions options) {

        if (network == null) {
            throw new NullPointerException("network");
        }
        if (sourceNodes == null) {
            throw new NullPointerException("sourceNodes");
        }
        if (sourceTimes == null) {
            throw new NullPointerException("sourceTimes");
        }
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }
        if (testNodes == null) {
            throw new NullPointerException("testNodes");
        }
        if (testTimes == null) {
            throw new NullPointerException("testTimes");
        }

        // Times are paired with nodes by position.
        if (sourceNodes.size() != sourceTimes.size()) {
            throw new IllegalArgumentException("sourceNodes count must equal sourceTimes count");
        }

        if (testNodes.size() != testTimes.size()) {
            throw new IllegalArgumentException("testNodes count must equal testTimes count");
        }

        // The tracker is sized by node count, and test nodes are later looked up in it by their
        // getIndex value.
        final DSeparationTracker tracker =
                new DSeparationTracker(network.getNodes().size());

        final Node[] qs = sourceNodes.toArray(new Node[sourceNodes.size()]);

        final Integer[] qTimes = sourceTimes.toArray(new Integer[sourceTimes.size()]);

        // The array is sized to evidence.size() before the evidence variables are copied into it.
        final Variable[] variables = new Variable[evidence.size()];
        evidence.getVariables(variables);

        final Integer maxEvidenceTime =
                InformationStatistics.getMaxTime(
                        evidence,
                        variables,
                        variables.length,
                        options.getTerminalTime());

        final Integer maxSourceTime =
                InformationStatistics.getMaxTimeOfNodes(
                        sourceNodes,
                        sourceTimes,
                        options.getTerminalTime());

        // Either time may be null. If both are set the larger is used, if only one is set that one
        // is used, and if neither is set the result is null; for example, evidence 5 and source 3
        // give 5.
        final Integer maxChainTime;
        if (maxEvidenceTime != null && maxSourceTime != null) {
            maxChainTime = Math.max(maxEvidenceTime, maxSourceTime);
        } else if (maxEvidenceTime != null && maxSourceTime == null) {
            maxChainTime = maxEvidenceTime;
        } else if (maxSourceTime != null && maxEvidenceTime == null) {
            maxChainTime = maxSourceTime;
        } else {
            // both null
            maxChainTime = null;
        }

        // The query must run before any isDSeparated call below, because those calls read what it
        // recorded.
        tracker.query(
                qs,
                qTimes,
                sourceNodes.size(),
                maxChainTime,
                evidence,
                false,
                null,
                true,
                options.getTerminalTime(),
                PropagationMethod.SUM);

        final DSeparationTestResult[] testResults =
                new DSeparationTestResult[testNodes.size()];

        for (int i = 0; i < testNodes.size(); i++) {

            final Node testNode = testNodes.get(i);
            final Integer testTime = testTimes.get(i);
            final boolean isFullyInstantiated;
            {
                // A node with no variables never clears this flag, so it is reported as fully
                // instantiated.
                boolean allEvidence = true;

                for (final Variable variable : testNode.getVariables()) {
                    // Evidence is checked at the test node's own time, and any type other than
                    // hard ends the check.
                    if (evidence.getEvidenceType(variable, testTime) != EvidenceType.HARD) {
                        allEvidence = false;
                        break;
                    }
                }
                isFullyInstantiated = allEvidence;
            }
            // Fully instantiated nodes are classified without consulting the tracker.
            if (isFullyInstantiated) {
                testResults[i] =
                        new DSeparationTestResult(
                                testNode,
                                testTime,
                                DSeparationCategory.FULLY_INSTANTIATED);
            } else {

                final boolean dseparated =
                        tracker.isDSeparated(
                                testNode.getIndex(),
                                testTime,
                                false);

                testResults[i] =
                        new DSeparationTestResult(
                                testNode,
                                testTime,
                                dseparated ? DSeparationCategory.D_SEPARATED : DSeparationCategory.D_CONNECTED);
            }
        }
        // Results are wrapped in the same order as testNodes.
        return new DSeparationOutput(Arrays.asList(testResults));
    }
}
