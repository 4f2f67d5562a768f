/*
 * Enumerates candidate links between variables, scores them and records the accepted ones, first
 * over all variables with temporal ones fixed at time 0, then over temporal variables across time
 * lags. searchStructure validates the inputs and constraints, then the two testConditionalSets
 * overloads build candidate edges, each a pair of timed variables with a conditioning list, and
 * collect them in a NodeBatch. The callback given to NodeBatch.flush calls processBatch, which
 * scores the batch with the StructureSearch calculator, adds results meeting the significance
 * level to the shared EdgeRegistry and passes results to the consumer. The registry is read while
 * candidates are enumerated and written while they are processed, so pairs registered earlier are
 * skipped by later tests and conditioning sets are rechecked before registration. Instances only
 * hold a node, its variable contexts and a head-marked copy of them.
 */
package com.selreto.learning.structure;

import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.data.EvidenceReaderCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

class StructureSearchState {

    /**
     * A null progress sink makes reporting a no-op, so callers can report without checking.
     */
    private static void reportProgress(PCStructuralLearningOptions options, String message) {
        if (options.getProgress() == null) {
            return;
        }

        options.getProgress().update(new PCStructuralLearningProgressInfo(message));
    }

    /**
     * Builds a new array in input order without discrete variables that have exactly one state,
     * e.g. [discrete with 1 state, continuous, discrete with 2 states] gives [continuous, discrete
     * with 2 states]; the dropped variables are never paired or used as conditions.
     */
    private static Variable[] removeSingleStateDiscrete(Variable[] variables) {

        List<Variable> list = new ArrayList<>();

        for (Variable variable : variables) {
            boolean isSingleStateDiscrete = variable.getValueType() == VariableValueType.DISCRETE && variable.getStates().size() == 1;
            if (!isSingleStateDiscrete) {
                list.add(variable);
            }
        }

        return list.toArray(new Variable[list.size()]);
    }

    /**
     * The order-0 pass runs only when lastOrderTested is 0, and lags from lastOrderTested (or 1)
     * to currentOrder are tested afterwards, so a later call can extend the lag range without
     * redoing order 0. edgeRegistry is dereferenced on every path that enumerates pairs, and graph
     * is required only when temporal variables survive filtering.
     */
    static void searchStructure(EvidenceReaderCommand readerCommand, Variable[] variables, ItemConsumer<ScoredItem> consumer, StructureSearch calculator,
                          LinkConstraintCollection constraints, PCStructuralLearningOptions options, int lastOrderTested, int currentOrder,
                          LinkParameterFactory linkParameterFactory, EdgeRegistry edgeRegistry, LinkGraph graph) {

        if (readerCommand == null) {
            throw new NullPointerException("readerCommand");
        }

        if (variables == null) {
            throw new NullPointerException("variables");
        }

        if (options == null) {
            throw new NullPointerException("options");
        }

        if (calculator == null) {
            throw new NullPointerException("calculator");
        }

        if (variables.length == 0) {
            throw new IllegalArgumentException("Zero variables detected");
        }

        // Cancellation is checked before any work and again inside every enumeration and result
        // loop, surfacing as CancellationException.
        if (options.getCancellation().getCancel()) {
            throw new CancellationException();
        }

        // Every variable must sit on a node of the same network; the first node's network is kept
        // and each later one is compared by identity.
        Network network = null;

        for (int i = 0; i < variables.length; i++) {
            Variable variable = variables[i];

            if (variable == null) {
                throw new IllegalArgumentException("Variables cannot be null");
            }

            Node node = variable.getNode();

            if (node == null) {
                throw new IllegalArgumentException("variables must belong to nodes");
            }

            if (node.getNetwork() == null) {
                throw new IllegalArgumentException("Node does not belong to a network");
            }

            if (network == null) {
                network = node.getNetwork();
            }
            else if (network != node.getNetwork()) {
                throw new IllegalArgumentException("Variables belong to different networks");
            }
        }

        // The tester is sized to the network's node count and holds the A_TO_B and
        // A_TO_B_OR_B_TO_A constraints, so both enumerators skip the pairs they cover instead of
        // testing them.
        IndependenceTester2 independenceTester2 = new IndependenceTester2(network.getNodes().size());

        if (constraints != null) {
            for (LinkConstraint constraint : constraints) {

                if (constraint.getMethod() == LinkConstraintMethod.A_TO_B
                        || constraint.getMethod() == LinkConstraintMethod.A_TO_B_OR_B_TO_A) {

                    independenceTester2.addLinkConstraint(constraint);
                }

                // A NOT_A_TO_B_OR_B_TO_A constraint between two single contemporal variables
                // becomes an edge in the registry, unless one already exists, so the pair counts
                // as settled and is never tested; any other shape of this constraint throws.
                if (constraint.getMethod() == LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A) {

                    if (constraint.getA().getVariables().size() == 1 && constraint.getB().getVariables().size() == 1) {

                        if (constraint.getA().getTemporalType() == TemporalType.CONTEMPORAL
                                && constraint.getB().getTemporalType() == TemporalType.CONTEMPORAL) {

                            Variable vA = constraint.getA().getVariables().get(0);
                            Variable vB = constraint.getB().getVariables().get(0);

                            if (edgeRegistry.getEdges(vA, null, vB, null).size() == 0) {
                                edgeRegistry.addEdge(new Edge(new TimedVariable(vA), new TimedVariable(vB)));
                            }
                        }
                        else {
                            throw new UnsupportedOperationException("Temporal constraints not yet supported.");
                        }
                    }
                    else {
                        throw new UnsupportedOperationException("Constraint not supported for nodes with multiple variables");
                    }
                }
            }
        }

        // remove single state discrete
        Variable[] filteredVariables = removeSingleStateDiscrete(variables);

        // Temporal variables are taken from the filtered array, so single-state discrete temporal
        // variables are left out of the lag tests as well.
        List<Variable> temporalVariables = new ArrayList<>();
        for (Variable variable : filteredVariables) {
            if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                temporalVariables.add(variable);
            }
        }

        Variable[] temporalVariablesArray = temporalVariables.toArray(new Variable[temporalVariables.size()]);

        // non temporal tests (temporal variables at order 0 are tested here too)
        if (lastOrderTested == 0) {

            // The unfiltered array only bounds the conditioning set size, while the filtered array
            // is what gets enumerated.
            onNonTemporalVariables(readerCommand, variables, filteredVariables, consumer, calculator, edgeRegistry, options, independenceTester2, linkParameterFactory);

        }

        // temporal tests
        if (temporalVariablesArray.length > 0) {

            if (graph == null) {
                throw new IllegalArgumentException("Network definition required by this method for temporal nodes");
            }

            // Order 0 belongs to the pass above, so lags start at 1; otherwise the range restarts
            // at lastOrderTested inclusive, e.g. lastOrderTested 2 and currentOrder 3 test lags 2
            // and 3.
            int startOrder = lastOrderTested;

            if (startOrder == 0) {
                startOrder = 1;
            }

            for (int order = startOrder; order <= currentOrder; order++) {

                // The lambda needs effectively final copies of the loop counters, hence orderCopy
                // and conditionalCountFinal.
                int orderCopy = order;
                // At each lag the set sizes run from 0 up to the options' maximum inclusive, and
                // each size ends with a forced flush before the next size is enumerated.
                for (int conditionalCount = 0; conditionalCount <= options.getMaximumConditional(); conditionalCount++) {

                    if (options.getCancellation().getCancel()) {
                        throw new CancellationException();
                    }

                    reportProgress(options, String.format("Testing order %d, conditional-count %d", order, conditionalCount));

                    final int conditionalCountFinal = conditionalCount;
                    ItemConsumer<NodeBatch> callback = (NodeBatch nodeBatchItem) -> {
                        processBatch(nodeBatchItem, readerCommand, conditionalCountFinal, calculator, edgeRegistry, linkParameterFactory, consumer, options, orderCopy);
                    };

                    testConditionalSets(edgeRegistry, independenceTester2, graph, temporalVariablesArray, order, conditionalCount, options, callback);
                }
            }
        }
    }

    /**
     * Runs one enumeration per conditioning set size, each ending in a forced flush, so results
     * registered for smaller sets are visible when larger sets are enumerated.
     */
    private static void onNonTemporalVariables(
        EvidenceReaderCommand readerCommand, Variable[] variables, Variable[] testVariables, ItemConsumer<ScoredItem> consumer, StructureSearch calculator,
        EdgeRegistry edgeRegistry, PCStructuralLearningOptions options, IndependenceTester2 independenceTester2, LinkParameterFactory factory) {

        for (int conditionalCount = 0; conditionalCount <= options.getMaximumConditional(); conditionalCount++) {
            checkCancellation(options);
            reportProgress(options, String.format("Testing order %d, conditional-count %d", 0, conditionalCount));

            // A pair leaves variables.length - 2 others to condition on, so larger sizes are
            // impossible; e.g. 5 variables allow sizes 0 to 3.
            if (conditionalCount > variables.length - 2) {
                break;
            }

            final int conditionalCountFinal = conditionalCount;
            ItemConsumer<NodeBatch> callback = (NodeBatch nodeBatchItem) -> {
                processBatch(nodeBatchItem, readerCommand, conditionalCountFinal, calculator, edgeRegistry, factory, consumer, options, 0);
            };

            testConditionalSets(edgeRegistry, independenceTester2, testVariables, conditionalCount, options, callback);
        }
    }

    /**
     * Builds candidates between every unordered pair of variables, with temporal ones at time 0
     * and others with a null time, conditioned on sets of exactly conditionalCount of the
     * remaining variables.
     */
    private static void testConditionalSets(EdgeRegistry edgeRegistry, IndependenceTester2 independenceTester2, Variable[] variables, int conditionalCount, PCStructuralLearningOptions structuralLearningOptions, ItemConsumer<NodeBatch> callback) {

        if (conditionalCount > variables.length - 2) {
            return;
        }

        // One batch serves every pair in this call; otherIndexes is scratch space refilled for
        // each pair before its sets are enumerated.
        NodeBatch nodeBatch = new NodeBatch();
        int[] otherIndexes = new int[variables.length - 2];

        // Returning from this lambda skips only the current pair, not the remaining ones.
        Combinations2.forEach(variables.length, 2, (int[] pair) -> {

            checkCancellation(structuralLearningOptions);

            int index1 = pair[0];
            int index2 = pair[1];

            Variable node1 = variables[index1];
            Variable node2 = variables[index2];

            final boolean node1IsContinuous = node1.getValueType() == VariableValueType.CONTINUOUS;
            final boolean node2IsContinuous = node2.getValueType() == VariableValueType.CONTINUOUS;

            // temporal variables are tested at time 0
            Integer time1 = node1.getNode().getTemporalType() == TemporalType.TEMPORAL ? Integer.valueOf(0) : null;
            Integer time2 = node2.getNode().getTemporalType() == TemporalType.TEMPORAL ? Integer.valueOf(0) : null;

            // A pair already in the registry, e.g. from a NOT constraint or an earlier result, is
            // not tested again.
            if (edgeRegistry.getEdges(node1, time1, node2, time2).size() > 0) {
                return;
            }

            // Pairs covered by a directed or either-direction constraint are left untested.
            LinkConstraint linkConstraint = independenceTester2.getLinkConstraint(node1.getNode(), time1, node2.getNode(), time2);

            if (linkConstraint != null) {
                return;
            }

            // With no conditioning there is exactly one candidate per pair, created with null
            // conditions.
            if (conditionalCount == 0) {
                Edge edge = new Edge(new TimedVariable(node1, time1), new TimedVariable(node2, time2), null);
                nodeBatch.addNode(edge);

                flushBatch(nodeBatch, callback, structuralLearningOptions, false);
                return;
            }

            // otherIndexes receives the n - 2 indexes outside the pair, and each combination of
            // positions in it selects one conditioning set.
            fillOtherIndexes(variables.length, otherIndexes, index1, index2);

            Combinations2.forEach(variables.length - 2, conditionalCount, (int[] combos) -> {

                checkCancellation(structuralLearningOptions);

                // A new array is needed per combination because Arrays.asList wraps it directly
                // into the queued edge.
                TimedVariable[] conditionalVariables = new TimedVariable[conditionalCount];
                int linkedToNode1 = 0;
                int linkedToNode2 = 0;

                for (int combosIndex = 0; combosIndex < conditionalCount; combosIndex++) {

                    Variable variable3 = variables[otherIndexes[combos[combosIndex]]];

                    boolean node3IsContinuous = variable3.getValueType() == VariableValueType.CONTINUOUS;

                    Integer time3 = null;
                    if (variable3.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                        time3 = 0;
                    }

                    conditionalVariables[combosIndex] = new TimedVariable(variable3, time3);

                    // A continuous condition for two discrete endpoints drops this whole
                    // combination; returning ends only the current combination.
                    if (node3IsContinuous && !node1IsContinuous && !node2IsContinuous) {
                        // Ignore if node3 is continuous, but neither the "from" nor the "to" is
                        return;
                    }

                    // linkedToNode1 and linkedToNode2 count the conditions already registered with
                    // each endpoint; the set is dropped as soon as both are positive, e.g. C
                    // linked to node1 and D linked to node2 reject {C, D}, while {C} alone passes.
                    if (edgeRegistry.getEdges(node1, time1, variable3, time3).size() > 0) {
                        linkedToNode1++;
                    }

                    if (edgeRegistry.getEdges(node2, time2, variable3, time3).size() > 0) {
                        linkedToNode2++;
                    }

                    if (!isAllowedPair(linkedToNode1, linkedToNode2)) {
                        return;
                    }
                }

                Edge edge = new Edge(new TimedVariable(node1, time1), new TimedVariable(node2, time2), Arrays.asList(conditionalVariables));

                nodeBatch.addNode(edge);

                // force is false while candidates are still being added, leaving the batch to
                // decide whether its size warrants a flush.
                flushBatch(nodeBatch, callback, structuralLearningOptions, false);
            });
        });

        // Once every pair is enumerated a forced flush handles whatever the batch still holds.
        flushBatch(nodeBatch, callback, structuralLearningOptions, true);
    }

    /**
     * Builds candidates from each temporal variable at time 0 to each temporal variable, itself
     * included, at time -order, with conditioning drawn from the other temporal variables plus the
     * lagged copies that buildCandidate adds.
     */
    private static void testConditionalSets(EdgeRegistry edgeRegistry, IndependenceTester2 independenceTester2, LinkGraph graph, Variable[] temporalVariables, int order, int conditionalCount, PCStructuralLearningOptions structuralLearningOptions, ItemConsumer<NodeBatch> callback) {

        if (temporalVariables.length == 0) {
            return;
        }

        // Order 0 is handled by the other overload, so only positive lags are valid here.
        if (order <= 0) {
            throw new IllegalStateException();
        }

        // Even a self-pair leaves only length - 1 other variables, so larger sets cannot be
        // formed.
        if (conditionalCount > temporalVariables.length - 1) {
            return;
        }

        NodeBatch nodeBatch = new NodeBatch();

        // The index array is sized for the self-pair case, which needs the most slots;
        // conditionals is a per-condition tally shared by every buildCandidate call here and reset
        // inside it.
        int[] conditionalVariableIndexes = new int[temporalVariables.length - 1];
        int[] conditionals = new int[conditionalCount];

        // Pairs are ordered, so A(0) with B(-order), B(0) with A(-order) and A(0) with A(-order)
        // are all tried.
        for (int index1 = 0; index1 < temporalVariables.length; index1++) {

            Variable node1 = temporalVariables[index1];
            final Integer time1 = 0;

            final boolean node1IsContinuous = node1.getValueType() == VariableValueType.CONTINUOUS;

            for (int index2 = 0; index2 < temporalVariables.length; index2++) {

                checkCancellation(structuralLearningOptions);

                Variable node2 = temporalVariables[index2];
                final Integer time2 = -order;

                if (edgeRegistry.getEdges(node1, time1, node2, time2).size() > 0) {
                    continue;
                }

                final boolean node2IsContinuous = node2.getValueType() == VariableValueType.CONTINUOUS;

                LinkConstraint linkConstraint = independenceTester2.getLinkConstraint(node1.getNode(), time1, node2.getNode(), time2);

                if (linkConstraint != null) {
                    continue;
                }

                // Even without conditioning variables, buildCandidate still adds lagged copies of
                // node1 and node2 as conditions.
                if (conditionalCount == 0) {
                    Edge edge = buildCandidate(order, node1, node2, new ArrayList<Variable>(0), edgeRegistry, graph, conditionals);

                    nodeBatch.addNode(edge);

                    flushBatch(nodeBatch, callback, structuralLearningOptions, false);

                }
                else {

                    // A node paired with itself leaves one more variable available as a conditional.
                    int maxConditionalCount = (node1 == node2) ? temporalVariables.length - 1 : temporalVariables.length - 2;

                    if (conditionalCount <= maxConditionalCount) {

                        // For distinct indexes only the first length - 2 slots are written and the
                        // last keeps an older value, but combinations over maxConditionalCount
                        // positions never read past them.
                        fillOtherIndexes(temporalVariables.length, conditionalVariableIndexes, index1, index2);

                        final int finalConditionalCount = conditionalCount;

                        Combinations2.forEach(maxConditionalCount, conditionalCount, (int[] combos) -> {

                            checkCancellation(structuralLearningOptions);

                            List<Variable> conditionalVariables = new ArrayList<>();

                            for (int combosIndex = 0; combosIndex < finalConditionalCount; combosIndex++) {

                                Variable conditionalVariable = temporalVariables[conditionalVariableIndexes[combos[combosIndex]]];

                                boolean node3IsContinuous = conditionalVariable.getValueType() == VariableValueType.CONTINUOUS;

                                // A continuous condition with two discrete endpoints drops this
                                // combination; returning ends only the current combination.
                                if (node3IsContinuous && !node1IsContinuous && !node2IsContinuous) {
                                    return;
                                }

                                conditionalVariables.add(conditionalVariable);
                            }

                            // buildCandidate overwrites conditionals with how many lagged copies
                            // of each chosen variable entered the condition list.
                            Edge edge = buildCandidate(order, node1, node2, conditionalVariables, edgeRegistry, graph, conditionals);

                            // Only keep candidates in which every conditional variable is linked to node1
                            int linkedCount = 0;
                            for (int condIndex = 0; condIndex < conditionals.length; condIndex++) {
                                if (conditionals[condIndex] > 0) linkedCount++;
                            }
                            // E.g. set {C, D} with counts [2, 0] is dropped because D could not be
                            // connected at any lag.
                            if (linkedCount == finalConditionalCount) {
                                nodeBatch.addNode(edge);

                                flushBatch(nodeBatch, callback, structuralLearningOptions, false);
                            }
                        });
                    }
                }
            }
        }

        flushBatch(nodeBatch, callback, structuralLearningOptions, true);
    }

    /**
     * Passes the options' maximum batch size and the force flag to NodeBatch.flush together with
     * the callback that processes batches.
     */
    private static void flushBatch(NodeBatch nodeBatchItem, ItemConsumer<NodeBatch> callback, PCStructuralLearningOptions options, boolean force) {
        long maximumBatchSize = options.getMaximumBatchSize();
        nodeBatchItem.flush(callback, force, maximumBatchSize, null);
    }

    /**
     * Builds the edge node1(0) to node2(-order) and its condition list by walking lags 0..order; a
     * variable at a lag is added only when the registry reports canConnect from node1(0). E.g.
     * order 2, A to B, conditionals [C]: lag 0 offers B(0) and C(0), lag 1 offers A(-1), B(-1) and
     * C(-1), and lag 2 offers A(-2) and C(-2) but not B(-2), which is the target.
     */
    private static Edge buildCandidate(int order, Variable node1, Variable node2, List<Variable> conditionals, EdgeRegistry edgeRegistry, LinkGraph graph, int[] conditionalCounts) {

        // The tally array must have one slot per conditioning variable, and it is zeroed so values
        // from the previous candidate do not carry over.
        if (conditionalCounts.length != conditionals.size()) throw new IllegalStateException();
        for (int i = 0; i < conditionalCounts.length; i++) conditionalCounts[i] = 0;

        final Integer candidateTime1 = 0;

        List<TimedVariable> candidateConditions = new ArrayList<>();

        // time2 runs 0, -1, ..., -order; the comparisons with ints unbox the Integer.
        for (int x = 0; x <= order; x++) {

            // Add A(t=0)->A(t=-x) for all x != 0
            Integer time2 = -x;
            // A self-pair skips A(-order) because that is the edge's own target.
            if (time2 != 0 && !(time2 == -order && node1 == node2) && edgeRegistry.canConnect(node1, candidateTime1, node1, time2)) {
                candidateConditions.add(new TimedVariable(node1, time2));
            }

            // Add A(t=0)->B(t=-x) for all x != order
            if (time2 != -order && node1 != node2 && edgeRegistry.canConnect(node1, candidateTime1, node2, time2)) {

                // Without a graph link at lag 0, or at any other lag, the earlier variable is
                // kept.
                boolean linkedEdge = true;

                // For A_0 X_-1 the edge is always allowed.  For A_0 B_0 there can only be one edge between them.
                if (time2 == 0) {
                    // At lag 0 an existing graph link must be directed with matching endpoints;
                    // B(0) is kept only if the link runs into node1, i.e. Y_TO_X when node1 is its
                    // from end or X_TO_Y when node1 is its to end.
                    EdgeEndpoint actualFrom = graph.endpoints.find(node1.getNode());
                    EdgeEndpoint actualTo = graph.endpoints.find(node2.getNode());

                    NodeLink actualLink = actualFrom.getLinks().findLink(actualTo);

                    if (actualLink != null) {
                        if (actualLink.direction == LinkDirection.UNDIRECTED) throw new IllegalStateException();

                        if (actualLink.from == actualFrom) {
                            if (actualLink.to != actualTo) throw new IllegalStateException();

                            linkedEdge = actualLink.direction == LinkDirection.Y_TO_X;
                        }
                        else {
                            if (actualLink.to != actualFrom) throw new IllegalStateException();

                            linkedEdge = actualLink.direction == LinkDirection.X_TO_Y;
                        }
                    }
                }

                if (linkedEdge) {
                    candidateConditions.add(new TimedVariable(node2, time2));
                }
            }

            // Add A(t=0)->C(t=-x) for all x <= order
            for (int i = 0; i < conditionalCounts.length; i++) {
                Variable c = conditionals.get(i);
                // Conditioning variables are tried at every lag, 0 and -order included, under the
                // same lag-0 graph rule.
                if (edgeRegistry.canConnect(node1, candidateTime1, c, time2)) {

                    boolean linkedEdge = true;

                    // For A_0 X_-1 the edge is always allowed.  For A_0 B_0 there can only be one edge between them.
                    if (time2 == 0) {
                        EdgeEndpoint actualFrom = graph.endpoints.find(node1.getNode());
                        EdgeEndpoint actualTo = graph.endpoints.find(c.getNode());

                        NodeLink actualLink = actualFrom.getLinks().findLink(actualTo);

                        if (actualLink != null) {
                            if (actualLink.direction == LinkDirection.UNDIRECTED) throw new IllegalStateException();

                            if (actualLink.from == actualFrom) {
                                if (actualLink.to != actualTo) throw new IllegalStateException();

                                linkedEdge = actualLink.direction == LinkDirection.Y_TO_X;
                            }
                            else {
                                if (actualLink.to != actualFrom) throw new IllegalStateException();

                                linkedEdge = actualLink.direction == LinkDirection.X_TO_Y;
                            }
                        }
                    }

                    if (linkedEdge) {
                        // The caller uses this tally to reject sets where some variable never
                        // entered the condition list.
                        conditionalCounts[i]++;
                        candidateConditions.add(new TimedVariable(c, time2));
                    }
                }
            }
        }

        // The target time is always -order regardless of which conditions were added.
        return new Edge(new TimedVariable(node1, candidateTime1), new TimedVariable(node2, -order), candidateConditions);
    }

    /**
     * Scores one batch and applies the results in order, so a registration made for one result
     * affects the checks of the results after it.
     */
    private static void processBatch(NodeBatch nodeBatchItem, EvidenceReaderCommand readerCommand, int conditionalCount, StructureSearch calculator, EdgeRegistry edgeRegistry, LinkParameterFactory linkParameterFactory, ItemConsumer<ScoredItem> consumer, PCStructuralLearningOptions options, int order) {

        if (nodeBatchItem.size() == 0) {
            return;
        }

        ScoredItem[] candidateResults = calculator.search(nodeBatchItem, readerCommand, options.getIndependence(), options.getEngine(), options.getCancellation());

        checkCancellation(options);

        // Only order-0 conditional results are sorted, by ScoredItem's natural ordering, which
        // fixes the order in which they update the registry.
        if (conditionalCount > 0 && order == 0) {
            Arrays.sort(candidateResults);
        }

        for (int i = 0; i < candidateResults.length; i++) {

            checkCancellation(options);

            ScoredItem result = candidateResults[i];
            Edge candidate = result.getItem();

            // Link parameters are computed only for unconditioned candidates, from the result's
            // lower value.
            if (candidate.getConditions().size() == 0) {
                linkParameterFactory.computeParameters(candidate, result.getLower());
            }

            boolean skip = false;

            int numConditions = candidate.getConditions().size();

            // Conditioned candidates can be invalidated by edges registered after they were
            // enumerated, including by earlier results in this loop, so they are checked again
            // here.
            if (numConditions != 0) {

                // Already linked, so the conditional set does not need testing
                if (edgeRegistry.getEdges(candidate.getFrom().getVariable(), candidate.getFrom().getTime(), candidate.getTo().getVariable(), candidate.getTo().getTime()).size() > 0) {
                    // An edge registered for this pair since enumeration makes the test
                    // unnecessary.
                    skip = true;
                }
                else if ((candidate.getFrom().getTime() == null || candidate.getFrom().getTime() >= 0) && (candidate.getTo().getTime() == null || candidate.getTo().getTime() >= 0)) {
                    // Historical edges are not checked here
                    int from = 0;
                    int to = 0;

                    // Repeats the both-ends rule from enumeration against the current registry,
                    // stopping at the first condition that makes both counts positive.
                    for (int conditionIndex = 0; conditionIndex < numConditions; conditionIndex++) {
                        TimedVariable candidateCond = candidate.getConditions().get(conditionIndex);

                        if (edgeRegistry.getEdges(candidate.getFrom().getVariable(), candidate.getFrom().getTime(), candidateCond.getVariable(), candidateCond.getTime()).size() > 0) from++;
                        if (edgeRegistry.getEdges(candidate.getTo().getVariable(), candidate.getTo().getTime(), candidateCond.getVariable(), candidateCond.getTime()).size() > 0) to++;

                        if (!isAllowedPair(from, to)) {
                            skip = true;
                            break;
                        }
                    }
                }
            }

            if (skip) {
                continue;
            }

            // Registration depends only on meetsLower against the options' significance level.
            boolean didRegister = result.meetsLower(options.getIndependence().getSignificanceLevel());

            if (didRegister) {
                edgeRegistry.addEdge(candidate);
            }

            // The consumer receives every result that was not skipped, whether or not it was
            // registered.
            if (consumer != null) {
                consumer.invoke(result);
            }
        }
    }

    /**
     * Shared helper behind every cancellation check inside the enumeration lambdas and result
     * loops.
     */
    private static void checkCancellation(PCStructuralLearningOptions structuralLearningOptions) {
        if (structuralLearningOptions.getCancellation().getCancel()) {
            throw new CancellationException();
        }
    }

    /**
     * Returns false only when both counts are positive; a set linked to neither end or to just one
     * end passes.
     */
    private static boolean isAllowedPair(int from, int to) {
        // Disallow if conditionals are linked to both the "from" and the "to"
        if (from > 0 && to > 0) return false;

        return true;
    }

    /**
     * Writes the indexes in [0, count) other than index1 and index2 in ascending order, e.g. count
     * 5 with 1 and 3 gives [0, 2, 4]; equal indexes exclude one value and fill count - 1 slots.
     */
    private static void fillOtherIndexes(int count, int[] otherIndexes, int index1, int index2) {

        int otherIndexesIndex = 0;
        for (int i = 0; i < count; i++) {
            if (i == index1 || i == index2) continue;

            otherIndexes[otherIndexesIndex] = i;
            otherIndexesIndex++;
        }
    }

    /**
     * contexts must be non-null because the constructor iterates it; the copy holds new
     * VariableContext objects with the same variable and time but HeadTail.HEAD.
     */
    public StructureSearchState(Node node, List<VariableContext> contexts) {
        this.node = node;
        this.contexts = contexts;

        this.contextCopy = new ArrayList<>();
        for (VariableContext context : getContexts()) {
            getContextCopy().add(new VariableContext(context.getVariable(), context.getTime(), HeadTail.HEAD));
        }
    }

    private Node node;

    public Node getNode2() {
        return node;
    }

    private List<VariableContext> contexts;

    public List<VariableContext> getContexts() {
        return contexts;
    }

    private List<VariableContext> contextCopy;

    public List<VariableContext> getContextCopy() {
        return contextCopy;
    }
}
