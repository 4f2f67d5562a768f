/*
 * Learns an undirected tree over a set of single-variable nodes and emits it as directed links.
 * learnLinks validates the inputs and scores every pair of usable variables with an independence
 * tester, optionally conditioned on a target node. It then takes a maximum spanning tree over
 * those pairwise scores and walks the tree breadth-first from a root, calling onEdge once per tree
 * edge with a direction chosen by variable types. Instances separately hold alpha and beta
 * parameters and evaluate cumulative and survival probabilities from them; the static learning
 * path does not touch that state.
 */
package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.EvidenceReaderCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

class TreeStructureLearner  {

        /**
         * Shape parameters, both required to be positive by the constructor; normalizer is
         * computed from them once and reused by every cumulativeProbability call.
         */
        private double alpha;
        private double beta;
        private double normalizer;

        /**
         * Runs validateNodes, computePairwiseScores, the spanning tree and the traversal in that
         * order; positions in nodes are the indices used throughout the score matrix and the tree
         * edges. A non-empty linkConstraints list is rejected, and a null one fails on its size
         * call.
         */
        public static void learnLinks(EvidenceReaderCommand evidenceReaderCommand, List<Node> nodes, Node rootNode, Node targetNode, List<LinkConstraint> linkConstraints, Cancellation cancel, long watchdogMilliseconds, Double threshold, ItemConsumer<Link> onEdge) {

            if (evidenceReaderCommand == null) {
                throw new NullPointerException("evidenceReaderCommand");
            }

            if (nodes == null) {
                throw new NullPointerException("nodes");
            }
            
            if (nodes.size() == 0) {
                throw new IllegalArgumentException("Zero nodes were detected");
            }

            if (linkConstraints.size() > 0) {
                throw new UnsupportedOperationException("This algorithm does not currently support link constraints");
            }

            // The target is used only as conditioning during scoring, so it must be passed
            // separately and never appear among the learned nodes.
            if ((targetNode != null) && nodes.contains(targetNode)) {
                throw new IllegalArgumentException("nodes cannot contain target");
            }

            validateNodes(nodes, targetNode);

            // Validate the link constraints
            Network network = nodes.get(0).getNetwork();
            HashSet<Node> nodeSet = new HashSet<Node>(nodes);
            for (LinkConstraint linkConstraint : linkConstraints) {
                if (linkConstraint.getA().getNetwork() != network || linkConstraint.getB().getNetwork() != network) {
                    throw new IllegalArgumentException("One or more link constraints reference nodes from a different network.");
                }
                if (!nodeSet.contains(linkConstraint.getA()) || !nodeSet.contains(linkConstraint.getB())) {
                    throw new IllegalArgumentException("One or more link constraints reference nodes that are not included in learning.");
                }
            }

            // The maximum spanning tree algorithm requires weighted adjacency that returns the weight between vertices A and B

            Variable [] variables = collectVariables(nodes);

            List<Variable> continuousVariables = new ArrayList<Variable>();

            // Any value type other than DISCRETE or CONTINUOUS aborts here with an exception.
            for (Variable variable : variables) {
                if (variable.getValueType() == VariableValueType.DISCRETE) {
                } else
                if (variable.getValueType() == VariableValueType.CONTINUOUS) {
                    continuousVariables.add(variable);
                } else {
                    throw new NullPointerException();
                }

            }

            // scores is lower-triangular: row i has i+1 entries indexed by node position, and a
            // pair that was never scored stays null.
            Double[][] scores = computePairwiseScores(evidenceReaderCommand, nodes, variables, targetNode, cancel, watchdogMilliseconds, threshold, network, true);

            List<WeightedEdge> edges = new ArrayList<WeightedEdge>();

            // The weight callback always reads from the larger index's row, so the pairs (1, 3)
            // and (3, 1) both read scores[3][1]. Each collected edge holds indices into nodes.
            NodeSampler.spanningTree(scores.length, ExtremeType.MAXIMUM, (a,b) -> {
                if (a > b) {
                    return scores[a][b];
                } else {
                    return scores[b][a];
                }
            }, (edge) -> edges.add(edge));

            // Construct an adjacency structure

            Map<Node, HashSet<Node>> adjacency2 = new HashMap<Node, HashSet<Node>>();

            // Each tree edge is recorded in both directions so the traversal below can reach a
            // neighbour from either end.
            for (WeightedEdge edge : edges) {

                Node fromNode = nodes.get(edge.getFrom());
                Node toNode = nodes.get(edge.getTo());

                HashSet<Node> fromMap = adjacency2.get(nodes.get(edge.getFrom()));
                if (fromMap == null) {
                    fromMap = new HashSet<Node>();
                    adjacency2.put(fromNode, fromMap);
                }

                HashSet<Node> toMap = adjacency2.get(nodes.get(edge.getTo()));
                if (toMap == null) {
                    toMap = new HashSet<Node>();
                    adjacency2.put(toNode, toMap);
                }

                fromMap.add(toNode);
                toMap.add(fromNode);
            }

            // Now travel the tree forming links

            List<Node> visit = new ArrayList<Node>();
            // Without an explicit root, the first node in the list roots the tree.
            if (rootNode == null) {
                rootNode = nodes.get(0);
            }
            visit.add(rootNode);

            // Breadth-first walk: each round expands the current frontier and gathers the nodes
            // reached for the next round, stopping when a round reaches none.
            while (visit.size() > 0) {
                List<Node> newVisit = new ArrayList<Node>();
                for (Node from : visit) {
                    HashSet<Node> toMap2 = adjacency2.get(from);
                    // A null set means the node was already expanded or has no tree edges, so it
                    // is skipped.
                    if (toMap2 == null) {
                        continue;
                    }
                    // Clear to indicate visited
                    adjacency2.put(from, null);
                    for (Node to : toMap2) {
                        boolean fromIsContinuous = isContinuousOnly(from);
                        boolean toIsContinuous = isContinuousOnly(to);
                        // A link normally goes parent-first, but a continuous-only parent with a
                        // discrete-only child is swapped. For example, continuous parent X and
                        // discrete child Y give new Link(Y, X).
                        if (fromIsContinuous && !toIsContinuous) {
                            Link link = new Link(to, from);
                            onEdge.invoke(link);
                        } else {
                            Link link = new Link(from, to);
                            onEdge.invoke(link);
                        }

                        // Removing the parent from the child's neighbour set stops the child from
                        // linking back to its parent when it is expanded next round.
                        HashSet<Node> toMap3 = adjacency2.get(to);
                        toMap3.remove(from);
                        newVisit.add(to);
                    }
                }
                visit = newVisit;

            }



        }


        /**
         * Runs one independence test per unordered pair of variables, conditioned on the target's
         * variables when a target is given. The upper score of each result is kept in a jagged
         * lower-triangular matrix keyed by the position of each variable's node.
         */
        private static Double[][] computePairwiseScores(EvidenceReaderCommand evidenceReaderCommand, List<Node> nodes, Variable[] variables
                , Node targetNode, Cancellation cancel, long watchdogMilliseconds, Double thresholdMutualInformation, Network network
                , boolean discrete) {

            IndependenceTester independenceTester = new IndependenceTester(network);
            IndependenceOptions options = new IndependenceOptions();
            PriorCounts priorCounts = new PriorCounts();
            options.setStrict(true);

            Double [][] testScores = new Double[nodes.size()][];
            // Maps each variable to its node's index, because the variable array can drop
            // variables (see collectVariables) and so its indices need not match node indices.
            Map<Variable, Integer> variableMap = new HashMap<>();

            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                for (Variable variable : node.getVariables()) {
                    variableMap.put(variable, i);
                }
                // Row i holds entries 0..i, so the score for nodes A and B lives at [max][min].
                // The diagonal slot is never written because same-node pairs are skipped.
                testScores[i] = new Double[i+1];
            }

            // Called by NodeBatch.flush with a batch of edges; each result is written to its own
            // matrix cell, so how results are grouped into batches does not change where they
            // land.
            ItemConsumer<NodeBatch> onMilestone = nodeBatch -> {
                ScoredItem[] scoredItems = independenceTester.search(nodeBatch, evidenceReaderCommand, options, priorCounts, cancel);
                for (ScoredItem scoredItem : scoredItems) {
                    TimedVariable from = scoredItem.getItem().getFrom();
                    TimedVariable to = scoredItem.getItem().getTo();
                    // Only non-temporal variables are handled; a result carrying a time aborts the
                    // search.
                    if (from.getTime() != null || to.getTime() != null) {
                        throw new UnsupportedOperationException();
                    }
                    int nodeA = variableMap.get(from.getVariable());
                    int nodeB = variableMap.get(to.getVariable());
                    if (nodeA != nodeB) {
                        if (nodeA > nodeB) {
                            // The condition is the constant true, so the upper score is the one
                            // stored.
                            testScores[nodeA][nodeB] = true ? scoredItem.getUpper() : scoredItem.getLower();
                        } else {
                            testScores[nodeB][nodeA] = true ? scoredItem.getUpper() : scoredItem.getLower();
                        }
                    }
                }

            };

            // At least two usable variables are needed to form a pair. This can fail even with two
            // nodes when one holds a single-state discrete variable that collectVariables dropped.
            if (variables.length < 2) {
                throw new IllegalStateException("Insufficient variables to build a tree.");
            }

            Cancellation cancel2 = cancel;
            Node targetNode2 = targetNode;
            Double thresholdMutualInformation2 = thresholdMutualInformation;
            Variable[] variables2 = variables;
            long s = watchdogMilliseconds;
            NodeBatch nodeBatch = new NodeBatch();


            // Visits each 2-combination of variable indices; i[0] and i[1] index variables2, not
            // nodes.
            Combinations2.forEach(variables2.length, 2, (int[] i) -> {
                // Cancellation is checked before each pair, so a cancel stops the enumeration by
                // throwing CancellationException.
                if (cancel2.getCancel()) {
                    throw new CancellationException();
                }
                int nodeA = i[0];
                int nodeB = i[1];
                Variable variableA = variables2[nodeA];
                Variable variableB = variables2[nodeB];
                if (targetNode2 == null) {
                    Edge edge = new Edge(new TimedVariable(variableA), new TimedVariable(variableB), null);
                    nodeBatch.addNode(edge);
                    nodeBatch.flush(onMilestone, false, s, thresholdMutualInformation2);
                } else {

                    // With a target, every pair edge carries a fresh list of TimedVariables for
                    // the target's variables as its third argument.
                    List<TimedVariable> targets = new ArrayList<TimedVariable>();
                    for (Variable variable : targetNode2.getVariables()) {
                        TimedVariable tv = new TimedVariable(variable);
                        targets.add(tv);
                    }
                    Edge edge = new Edge(new TimedVariable(variableA), new TimedVariable(variableB), targets);
                    nodeBatch.addNode(edge);
                    nodeBatch.flush(onMilestone, false, s, thresholdMutualInformation2);
                }

            });
            // This final flush is the only one passing true, and it runs after all pairs have been
            // added.
            nodeBatch.flush(onMilestone, true, s, thresholdMutualInformation);

            return testScores;

        }

        /**
         * Returns true when every variable is continuous and false when none is; a node mixing
         * both throws. A node with no variables counts as continuous-only, though validateNodes
         * rejects such nodes.
         */
        private static boolean isContinuousOnly(Node node) {
            int count = 0;
            for (Variable variable : node.getVariables()) {
                if (variable.getValueType() == VariableValueType.CONTINUOUS) {
                    count++;
                }
            }
            if (count == node.getVariables().size()) {
                return true;
            } else
            if (count == 0) {
                return false;
            } else {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * Requires each node to be non-null, have exactly one variable, be contemporal, be
         * non-noisy and have no existing links. Each node must also be unique and share one
         * network with the others. It then requires at least two non-target nodes and rejects a
         * continuous target when any discrete node is present.
         */
        private static void validateNodes(List<Node> nodes, Node targetNode) {

            Network network = null;

            // Looking for duplicates

            HashSet<Node> nodeSet = new HashSet<Node>();

            int discreteCount = 0;

            int nodeCount = 0;

            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                if (node == null) {
                    throw new IllegalArgumentException("Nodes contains one or more null entries.");
                }
                if (!(node == targetNode)) {
                    nodeCount++;
                }

                if (node.getVariables().size() == 0) {
                    throw new IllegalStateException(String.format("Node [%s] has zero variables.", node.getName()));
                }

                if (node.getVariables().size() > 1) {
                    throw new UnsupportedOperationException("This algorithm doe not currently support multi-variable nodes");
                }

                if (node.getTemporalType() != TemporalType.CONTEMPORAL) {
                    throw new UnsupportedOperationException("This algorithm does not currently support temporal nodes");
                }

                if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                    throw new UnsupportedOperationException("This algorithm does not support with noisy nodes.");
                }

                for (Variable variable : node.getVariables()) {
                    if (variable.getValueType() == VariableValueType.CONTINUOUS) {
                    } else
                    if (variable.getValueType() == VariableValueType.DISCRETE) {
                        discreteCount++;
                    } else {
                        throw new IllegalStateException();
                    }
                }

                if (node.getLinks().size() > 0) {
                    throw new UnsupportedOperationException("Nodes passed to the learning algorithm must have zero links.  To enforce links, use link constraints.");
                }

                // HashSet.add returns false for a node already seen, which flags the duplicate.
                if (!nodeSet.add(node)) {
                    String message = String.format("Duplicate node [%s] detected.", node.getName());
                    throw new IllegalArgumentException(new StringBuilder("nodes: ").append(message).toString());
                }
                if (node.getNetwork() == null) {
                    throw new IllegalArgumentException("Node does not belong to a network.");
                }
                // The first node fixes the network that every later node is compared against by
                // reference.
                if (null == network) {
                    network = node.getNetwork();
                    continue;
                }
                if (!(node.getNetwork() == network)) {
                    throw new IllegalArgumentException("All nodes must belong to the same network.");
                }
            }

            if (nodeCount < 2) {
                throw new IllegalArgumentException("This algorithm requires a minimum of 2 (non-target) nodes.");
            }

            // Target node - ensure this is the correct type of node if specified.
            if (targetNode != null) {

                for (Variable variable : targetNode.getVariables()) {
                    if (variable.getValueType() == VariableValueType.CONTINUOUS) {
                        if (discreteCount > 0) {
                            throw new UnsupportedOperationException("This algorithm does not support a continuous target with discrete nodes present.");
                        }
                    } else
                    if (variable.getValueType() == VariableValueType.DISCRETE) {
                        discreteCount++;
                    } else {
                        throw new IllegalStateException();
                    }
                }
            }

        }

        /**
         * Collects variables in node order and drops discrete variables that have only one state.
         * The resulting array positions are the indices computePairwiseScores pairs up.
         */
        private static Variable[] collectVariables(List<Node> nodes) {

            List<Variable> variables = new ArrayList<Variable>();

            for (Node node : nodes) {
                for (Variable variable: node.getVariables()) {

                    if (variable.getValueType() == VariableValueType.DISCRETE && variable.getStates().size() == 1) {
                        // Skip discrete variables with a single state
                        continue;
                    }

                    variables.add(variable);

                }
            }

            Variable [] result = variables.toArray(new Variable[variables.size()]);
            return result;
        }

        /**
         * Rejects non-positive alpha or beta with IllegalArgumentException and computes normalizer
         * once from them.
         */
        public TreeStructureLearner(double alpha, double beta) {
            if (alpha <= 0) {
                throw new IllegalArgumentException();
            }
            if (beta <= 0) {
                throw new IllegalArgumentException();
            }
            this.alpha = alpha;
            this.beta = beta;
            normalizer = SpecialFunctions.beta(alpha, beta);
        }

        /**
         * Clamps at the ends: inputs at or below 0 give 0 and inputs at or above 1 give 1. Values
         * strictly between return the regularizedBeta result divided by normalizer.
         */
        public double cumulativeProbability(double probability) {
            if (probability <= 0) {
                return 0;
            }
            if (probability >= 1) {
                return 1;
            }
            return SpecialFunctions.regularizedBeta(alpha, beta, probability) / normalizer;
        }

        /**
         * Complement of cumulativeProbability, so z at or above 1 gives 0 and z at or below 0
         * gives 1.
         */
        public double survivalProbability(double z) {
            return 1 - cumulativeProbability(z);
        }
}
