/*
 * Learns links among a chosen set of nodes by greedy hill climbing over link additions, removals
 * and reversals. Each candidate is scored by cross-validated local log-likelihood. learn validates
 * the nodes, copies their network and passes the copy to runSearch, which applies user link
 * constraints, optionally filters links with marginal independence tests and builds an initial
 * per-node score cache. It then repeatedly lets applyBestMove apply the single best-scoring change
 * until none improves the total. When candidate preparation reports that inference is needed,
 * every data reader is wrapped so that missing values are filled in from a clustered inference
 * network before scoring. The links found are then copied back onto the caller's network and
 * returned.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Dag;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.data.CrossValidation;
import com.selreto.data.CrossValidationActions;
import com.selreto.data.CrossValidationNetwork;
import com.selreto.data.CrossValidationScore;
import com.selreto.data.CrossValidationTestResult;
import com.selreto.data.DataPartitioning;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.data.ReadOptions;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;
import com.selreto.learning.parameters.InitializationMethod;
import com.selreto.learning.parameters.MappedEvidenceReaderCommand;
import com.selreto.learning.parameters.ParameterLearning;
import com.selreto.learning.parameters.ParameterLearningOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Structural learning using search and scoring.
 */
public final class SearchStructuralLearning implements StructuralLearning {

    /**
     * Without a factory this overload cannot produce the partitioned readers that
     * crossValidateCorrelations needs, so it always throws and callers must pass an
     * EvidenceReaderCommandFactory.
     */
    @Override
    public final StructuralLearningOutput learn(EvidenceReaderCommand evidenceReaderCommand, List<Node> nodes, StructuralLearningOptions options)
    {
        throw new UnsupportedOperationException("Please use another overload of method Learn");
    }

    /**
     * Validates the inputs, searches on a copy of the network and writes the learned links back to
     * the caller's network. It throws on invalid options, on an empty, null, duplicate, function,
     * temporal, noisy or already linked node, and on nodes from more than one network.
     */
    @Override
    public final StructuralLearningOutput learn(EvidenceReaderCommandFactory readerCommandFactory, List<Node> nodes, StructuralLearningOptions options) {
        if (readerCommandFactory == null) {
            throw new NullPointerException("evidenceReaderCommandFactory");
        }

        if (nodes == null) {
            throw new NullPointerException("nodes");
        }

        if (options == null) {
            throw new NullPointerException("options");
        }

        // Holds the validated options, the distinct node set and the caller's network so that
        // later steps read one checked copy.
        SearchContext ctx = new SearchContext();

        ctx.options = options instanceof SearchStructuralLearningOptions ? (SearchStructuralLearningOptions) options : null;
        if (ctx.options == null) {
            final String msg = String.format("options must be of type [%s].", SearchStructuralLearningOptions.class.getName());
            throw new IllegalArgumentException("options: " + msg);
        }

        // An empty list is rejected here, and listMoves later relies on at least one node being
        // present.
        if (nodes.size() == 0) {
            throw new IllegalStateException("Zero nodes detected");
        }

        // get distinct list of nodes from within the same network, and ensure there are no function nodes
        ctx.nodes = new HashSet<>();
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);

            if (node == null) {
                throw new IllegalArgumentException("Nodes contains one or more null entries.");
            }

            if (node.getVariables().size() == 0) {
                throw new IllegalStateException(String.format("Node [%s] has zero variables.", node.getName()));
            }

            // Each check below runs per node, so the first offending node decides which exception
            // is thrown.
            if (Combinations2.isFunctionNode(node, false)) {
                // cannot learn distributions for function nodes
                throw new IllegalStateException("Function nodes cannot be included in the list of nodes to be learned.");
            }

            if (node.getNetwork() == null) {
                throw new IllegalStateException("All nodes must belong to a network");
            }

            if (node.getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("This algorithm does not currently support temporal nodes");
            }

            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                throw new UnsupportedOperationException("This algorithm does not currently support noisy nodes");
            }

            // The search starts from an empty structure, and required links are expressed only
            // through link constraints added later in runSearch.
            if (node.getLinks().size() > 0) {
                throw new UnsupportedOperationException("Network must contain zero links.  To enforce links, use link constraints.");
            }

            // HashSet.add returns false for a node already seen, which turns a repeated entry into
            // an argument error.
            if (!ctx.nodes.add(node)) {
                final String msg = String.format("Duplicate node [%s] detected.", node.getName());
                throw new IllegalArgumentException("nodes: " + msg);
            }

            if (node.getNetwork() == null) {
                throw new IllegalArgumentException("Node does not belong to a network.");
            }

            // The first node fixes the network, and every later node must be that same instance,
            // compared by reference.
            if (ctx.network == null) {
                ctx.network = node.getNetwork();
            } else if (node.getNetwork() != ctx.network) {
                throw new IllegalArgumentException("All nodes must belong to the same network.");
            }
        }

        // verify link constraints
        Combinations2.validateLinkConstraints(ctx.network, ctx.nodes, options.getLinkConstraints(), true);

        // make a local copy of the model since we will search with links / remove links etc
        // we copy the nodes as well to make it easier to retrieve the results
        Network network = ctx.network.copy();
        // Nodes are looked up by name in the copy, so the search works on copies and the caller's
        // nodes are only touched through copyLinks afterwards.
        ArrayList<Node> nodesForScoring = new ArrayList<>();
        for (Node n : nodes) {
            nodesForScoring.add(network.getNodes().get(n.getName(), true));
        }

        // runSearch mutates only the copied network's links, and the search state lives inside
        // that call.
        runSearch(network, nodesForScoring, readerCommandFactory, ctx.options);

        // collect results
        SearchLinkOutput[] linkOutputs = copyLinks(network, ctx.network);
        // Every link in the searched copy is returned, including any required links added from
        // A_TO_B constraints.
        return new SearchStructuralLearningOutput(Arrays.asList(linkOutputs));
    }

    /**
     * Copies the links of {@code network} to {@code otherNetwork}, adding them to its {@code Links} collection.
     */
    private static SearchLinkOutput[] copyLinks(Network network, Network otherNetwork) {
        // add results to output top level-collection
        SearchLinkOutput[] result = new SearchLinkOutput[network.getLinks().size()];
        // Each link is recreated between the same-named nodes of otherNetwork, keeping its
        // temporal order, and the output array keeps the source link order.
        for (int i = 0; i < network.getLinks().size(); i++) {
            Link link = network.getLinks().get(i);
            Link newLink = link.copy(otherNetwork.getNodes().get(link.getFrom().getName(), true), otherNetwork.getNodes().get(link.getTo().getName(), true), link.getTemporalOrder());
            otherNetwork.getLinks().add(newLink);
            SearchLinkOutput linkOutput = new SearchLinkOutput(newLink);
            result[i] = linkOutput;
        }
        return result;
    }

    /**
     * Builds the candidate family for one node as variable contexts: the node's own variables as
     * HEAD, then the variables of each parent as TAIL, with the optional change applied. For
     * example, node C with parent A and change ADD B->C gives heads of C, tails of A, then tails
     * of B.
     */
    private static StructureSearchState buildParentSet(Node node, LinkChange change) {
        List<VariableContext> parents = new ArrayList<>();
        if (node.getTemporalType() != TemporalType.CONTEMPORAL) {
            throw new UnsupportedOperationException("This algorithm does not currently support temporal networks.");
        }
        if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
            throw new UnsupportedOperationException("This algorithm does not currently support noisy nodes.");
        }
        // Head variables come first, followed by tails in parent order, and later scoring receives
        // this ordered list.
        for (Variable vHead : node.getVariables()) {
            parents.add(new VariableContext(vHead, null, HeadTail.HEAD));
        }

        boolean changeHandled = false;
        // For REMOVE or REVERSE, the incoming link from the change's from node is skipped so that
        // its tails drop out. The change must then target this node, otherwise the state is
        // inconsistent.
        for (Link targetLinkIn : node.getLinksIn()) {
            Node fromTarget = targetLinkIn.getFrom();
            if (change != null && fromTarget == change.getLink().getFrom()) {
                if ((change.getChangeType() == LinkChangeType.REMOVE) || (change.getChangeType() == LinkChangeType.REVERSE)) {
                    // in the event of a reverse or remove the existing link in the state needs to be ignored
                    if (change.getLink().getTo() != node) {
                        throw new IllegalStateException();
                    }
                    changeHandled = true;
                    continue;
                }
            }

            for (Variable vTail : fromTarget.getVariables()) {
                parents.add(new VariableContext(vTail, null, HeadTail.TAIL));
            }
        }

        // ADD appends the new parent's tails after the existing ones. REVERSE called on the link's
        // from node makes the old to node a new parent of it.
        if (change != null) {
            if (change.getChangeType() == LinkChangeType.ADD) {
                if (change.getLink().getTo() != node) {
                    throw new IllegalStateException();
                }
                for (Variable vTail : change.getLink().getFrom().getVariables()) {
                    parents.add(new VariableContext(vTail, null, HeadTail.TAIL));
                }
                changeHandled = true;
            }
            if (change.getChangeType() == LinkChangeType.REVERSE && change.getLink().getFrom() == node) {
                for (Variable vTail : change.getLink().getTo().getVariables()) {
                    parents.add(new VariableContext(vTail, null, HeadTail.TAIL));
                }
                changeHandled = true;
            }
        }

        // A change that matched none of the branches means it was passed for an unrelated node,
        // which is treated as an internal error.
        if (change != null && !changeHandled) {
            throw new IllegalStateException();
        }

        return new StructureSearchState(node, parents);
    }

    /**
     * Scores the current structure once to seed the cache that applyBestMove updates
     * incrementally. The correlations array is matched to nodes by index, so it relies on
     * crossValidateCorrelations returning one entry per parent set in list order.
     */
    private static SearchState initialState(Network network, List<Node> nodes, EvidenceReaderCommandFactory commandFactory, SearchStructuralLearningOptions options) {
        List<StructureSearchState> parents = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            parents.add(buildParentSet(nodes.get(i), null));
        }

        PartialCorrelations[] correlations = crossValidateCorrelations(network, parents, commandFactory, options);
        SearchState state = new SearchState();
        state.correlationsByNode = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            state.correlationsByNode.put(nodes.get(i), correlations[i]);
        }
        // Despite its name, this field accumulates the sum of each node's local log-likelihood,
        // which is the total that later moves must exceed.
        state.weightedCaseCount = 0;
        // This local holds the first node's weighted case count. Every other node must agree
        // within 0.0001, because all nodes are scored over the same data.
        Double weightedCaseCount = null;
        for (Map.Entry<Node, PartialCorrelations> entry : state.correlationsByNode.entrySet()) {
            PartialCorrelations partial = entry.getValue();
            state.weightedCaseCount += partial.getLocalLogLikelihood();

            if (weightedCaseCount != null) {
                if (Math.abs(weightedCaseCount - partial.getWeightedCaseCount()) > 0.0001d) {
                    throw new IllegalStateException("Weighted case counts do not match");
                }
            } else {
                weightedCaseCount = partial.getWeightedCaseCount();
            }
        }
        return state;
    }

    private static PartialCorrelations[] crossValidateCorrelations(Network network, List<StructureSearchState> parents, EvidenceReaderCommandFactory commandFactory, SearchStructuralLearningOptions options) {
        // Runs k-fold cross-validation with getPartitionCount folds. combine is expected to be
        // called only with index 0, and exactly one combined score is expected back.
        CrossValidationScore[] scores = CrossValidation.kFold(options.getPartitionCount(), 1, new CrossValidationActions() {

            public CrossValidationNetwork learn(DataPartitioning partition) {
                // Per fold, a scorer is built for the given parent sets from the fold's
                // partitioned reader and carried to test inside a PartitionNetwork.
                SearchScorer searchState = SearchScorer.create(network, parents, commandFactory.createPartitioned(network, partition, options.getPartitionCount()), options.getCancellation(), options.getSearchState());
                return new PartitionNetwork(network, searchState);
            }

            // The test step reuses the scorer from learn and scores every parent set against the
            // fold's partitioned reader, giving one array per fold.
            public CrossValidationTestResult[] test(DataPartitioning partition, CrossValidationNetwork cvNetwork) {
                SearchScorer scorer = ((PartitionNetwork) cvNetwork).getSearchState();
                EvidenceReaderCommand command = commandFactory.createPartitioned(cvNetwork.getNetwork(), partition, options.getPartitionCount());
                PartialCorrelations[] correlations = scorer.scoreCorrelations(command);
                return new CrossValidationTestResult[] { new PartitionTestResult(correlations) };
            }

            // The per-fold results are cast back and summed per parent set by PartitionScore, so
            // the returned array is indexed like parents.
            public CrossValidationScore combine(int index, CrossValidationTestResult[] results) {
                if (index != 0) {
                    throw new IllegalStateException();
                }
                PartitionTestResult[] partitionResults = new SearchStructuralLearning.PartitionTestResult[results.length];
                for (int i = 0; i < partitionResults.length; i++) {
                    partitionResults[i] = (SearchStructuralLearning.PartitionTestResult) results[i];
                }
                return new PartitionScore(partitionResults);
            }

        });

        if (scores.length != 1) {
            throw new IllegalStateException();
        }
        PartitionScore partitionScore = (PartitionScore) scores[0];
        return partitionScore.getPartitionCorrelations();
    }

    /**
     * Only A_TO_B and NOT_A_TO_B_OR_B_TO_A are accepted. Since both later switches call this
     * first, their IllegalStateException branches are not reached for checked constraints.
     */
    private static void checkConstraintMethod(LinkConstraint constraint) {
        switch (constraint.getMethod()) {
            case A_TO_B:
                break;
            case A_TO_B_IF_EXISTS:
                throw new UnsupportedOperationException("This algorithm does not support link constraint method [" + constraint.getMethod() + "]");
            case A_TO_B_IF_CHOICE:
                throw new UnsupportedOperationException("This algorithm does not support link constraint method [" + constraint.getMethod() + "]");
            case A_TO_B_OR_B_TO_A:
                throw new UnsupportedOperationException("This algorithm does not support link constraint method [" + constraint.getMethod() + "]");
            case NOT_A_TO_B_OR_B_TO_A:
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Drives the whole search on the copied network. The order of steps matters: constraints add
     * required links before the initial scores are taken, and the factory is wrapped for
     * imputation before any scoring, so every score sees the same data.
     */
    private static void runSearch(Network network, List<Node> nodes, EvidenceReaderCommandFactory commandFactory, SearchStructuralLearningOptions options) {
        // track which variables/nodes will be scored in the search
        List<Variable> variables = new ArrayList<Variable>();
        // The flattened variables of the learned nodes feed the independence tests, candidate
        // preparation and the inference reader wrapper.
        for (Node node : nodes) {
            for (Variable v : node.getVariables()) {
                variables.add(v);
            }
        }

        // The copied network must still have no links here, because required links are added next
        // and the search assumes it starts from only those.
        if (network.getLinks().size() != 0) {
            throw new IllegalStateException();
        }

        // create link tester which tracks forbidden/required links
        IndependenceTester2 requiredFromUserConstraint = new IndependenceTester2(network.getNodes().size());
        // One tester per constraint kind, sized by the node count. listMoves consults required to
        // keep links fixed, and isAddable consults forbidden to skip links.
        IndependenceTester2 forbiddenFromUserConstraint = new IndependenceTester2(network.getNodes().size());
        applyLinkConstraints(network, options, requiredFromUserConstraint, forbiddenFromUserConstraint);

        // remove the spurious links (based on conditional analysis)
        EdgeRegistry edgeRegistry = null;
        // With getMaximumConditional set to 0, only unconditional pairwise tests are run, and the
        // results mark variable pairs that isAddable later treats as disconnected.
        if (options.getTestIndependence()) {
            reportProgress(options, "Running initial tests");
            IndependenceTester testCache = new IndependenceTester(network);
            PCStructuralLearningOptions marginalTestOptions = new PCStructuralLearningOptions();
            marginalTestOptions.setCancellation(options.getCancellation());
            marginalTestOptions.setMaximumConditional(0);
            EdgeRegistry independentEdges = new EdgeRegistry(network);
            EvidenceReaderCommand command = commandFactory.create(network);
            // Edges whose score meets the lower significance level are recorded as independent.
            // isAddable later rejects any link where every variable pair is recorded. When independence
            // testing is off, edgeRegistry stays null and no links are filtered this way.
            ItemConsumer<ScoredItem> onScore = score -> {
                if (score.meetsLower(marginalTestOptions.getIndependence().getSignificanceLevel())) {
                    independentEdges.addEdge(score.getItem());
                }
            };
            LinkParameterFactory separationSets = new LinkParameterFactory(network);
            EdgeRegistry testedEdges = new EdgeRegistry(network);
            // Runs the pairwise tests over the learned variables. Results reach independentEdges
            // only through the onScore callback, and the other registries and separation-set
            // factory receive the remaining test output.
            StructureSearchState.searchStructure(
                    command,
                    variables.toArray(new Variable[variables.size()]),
                    onScore,
                    testCache,
                    options.getLinkConstraints(),
                    marginalTestOptions,
                    0,
                    0,
                    separationSets,
                    testedEdges,
                    null);
            edgeRegistry = independentEdges;
        }

        // collect the latent variables and determine whether inference is needed
        List<Variable> testedVariables = new ArrayList<>();
        // Fills testedVariables with the variables to check as latent and reports whether scoring
        // needs inference, for example when values must be imputed.
        boolean usedInference = Combinations2.prepareCandidates(network, variables, commandFactory, testedVariables, false, true, true);
        checkLatentVariables(testedVariables, options);

        // Once wrapped, every reader created by the factory, including the partitioned ones used
        // in cross-validation, fills missing values from the inference network.
        if (usedInference) {
            reportProgress(options, "Building inference model");
            Network inferenceNetwork = buildInferenceNetwork(network, nodes, commandFactory, options);
            commandFactory = new InferenceEvidenceReaderCommandFactory(commandFactory, variables.toArray(new Variable[variables.size()]), inferenceNetwork, options.getInferenceFactory());
        }

        // build initial state
        reportProgress(options, "Creating initial search/score cache");
        SearchState state = initialState(network, nodes, commandFactory, options);

        // run multiple iterations until we find a local maxima
        int iterations = 0;
        // The loop stops at the iteration cap, when the stopping flag is set, or when no move
        // improves the total. Cancellation throws, which discards partial results.
        while (true) {
            if (options.getMaximumIterations() != null && iterations >= options.getMaximumIterations()) {
                break;
            }

            if (options.getCancellation() != null && options.getCancellation().getCancel()) {
                throw new CancellationException();
            }

            if (options.getStopping().getStop()) {
                break;
            }

            // generate candidate changes to the structure
            List<LinkChange> changes = listMoves(nodes, edgeRegistry, requiredFromUserConstraint, forbiddenFromUserConstraint);
            // listMoves returns a list that may be empty. An empty list makes applyBestMove find
            // no best move, which also ends the loop.
            if (changes == null) {
                break;
            }

            reportProgress(options, String.format("Scoring %s moves.  Moves made %d.  Link count %s.", changes.size(), iterations, network.getLinks().size()));

            // find and apply the best move
            StepResult step = applyBestMove(network, nodes, commandFactory, options, state, changes);
            // A true flag means no change improved the score, so the current structure is a local
            // maximum. Only applied moves count as iterations.
            if (step.added) {
                break;
            }

            iterations++;
        }
    }

    /**
     * Resolves each constraint's nodes by name in the searched network. A_TO_B adds the link
     * immediately and records it as required, while NOT_A_TO_B_OR_B_TO_A is only recorded as
     * forbidden.
     */
    private static void applyLinkConstraints(Network network, SearchStructuralLearningOptions options, IndependenceTester2 requiredFromUserConstraint, IndependenceTester2 forbiddenFromUserConstraint) {
        // apply link constraints
        for (LinkConstraint constraint : options.getLinkConstraints()) {
            Node u = network.getNodes().get(constraint.getA().getName(), true);
            Node v = network.getNodes().get(constraint.getB().getName(), true);

            // check the method is supported
            checkConstraintMethod(constraint);

            switch (constraint.getMethod()) {

                case A_TO_B:
                    // the user has specified link A->B, so add it to the list to be retained
                    // in our final network
                    network.getLinks().add(new Link(u, v, constraint.getTemporalOrder() == null ? 0 : (int) constraint.getTemporalOrder()));
                    // A temporal order of null is stored as 0 on the added link.
                    requiredFromUserConstraint.addLinkConstraint(constraint);
                    break;

                case A_TO_B_IF_EXISTS:
                    throw new IllegalStateException();
                case A_TO_B_IF_CHOICE:
                    throw new IllegalStateException();
                case A_TO_B_OR_B_TO_A:
                    throw new IllegalStateException();
                case NOT_A_TO_B_OR_B_TO_A:
                    forbiddenFromUserConstraint.addLinkConstraint(constraint);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Scores every candidate change in one cross-validation pass, picks the one with the highest
     * new total, updates the cache and mutates the network. It returns StepResult(true) when
     * nothing qualifies.
     */
    private static StepResult applyBestMove(Network network, List<Node> nodes, EvidenceReaderCommandFactory commandFactory, SearchStructuralLearningOptions options, SearchState state, List<LinkChange> changes) {
        // find the best move
        Combinations2 best = null;
        // Only the families touched by a change are rescored, and the cached scores of all other
        // nodes carry over unchanged.
        Map<Node, PartialCorrelations> correlationsByNode = state.correlationsByNode;
        double currentWeightedCaseCount = state.weightedCaseCount;

        // groups keeps one list per change at the same index as changes, and candidates flattens
        // them so that all families can be scored together.
        CandidateBatch batch = new CandidateBatch();
        batch.candidates = new ArrayList<>();
        batch.groups = new ArrayList<>(changes.size());
        for (int changeIndex = 0; changeIndex < changes.size(); changeIndex++) {
            LinkChange change = changes.get(changeIndex);

            List<StructureSearchState> parentSets = new ArrayList<>();
            batch.groups.add(parentSets);

            // ADD and REMOVE alter only the to node's parents. REVERSE changes two families: the
            // from node gains the to node as a parent, and the to node loses the from node.
            switch (change.getChangeType()) {
                case ADD:
                    parentSets.add(buildParentSet(change.getLink().getTo(), change));
                    break;
                case REMOVE:
                    parentSets.add(buildParentSet(change.getLink().getTo(), change));
                    break;
                case REVERSE:
                    parentSets.add(buildParentSet(change.getLink().getFrom(), change));
                    parentSets.add(buildParentSet(change.getLink().getTo(), change));
                    break;
                default:
                    throw new IllegalStateException();
            }

            batch.candidates.addAll(parentSets);
        }

        // A single cross-validation run over all candidate families avoids one pass over the data
        // per change.
        PartialCorrelations[] candidateCorrelations = crossValidateCorrelations(network, batch.candidates, commandFactory, options);
        Map<StructureSearchState, PartialCorrelations> candidateCorrelationsDict = new HashMap<>();
        for (int i = 0; i < batch.candidates.size(); i++) {
            candidateCorrelationsDict.put(batch.candidates.get(i), candidateCorrelations[i]);
        }

        for (int changeIndex = 0; changeIndex < changes.size(); changeIndex++) {
            LinkChange change = changes.get(changeIndex);

            // The candidate total starts from the current total and swaps each touched node's old
            // local log-likelihood for its new one. For example, a total of -100 with a node going
            // from -40 to -35 gives -95.
            double weightedCaseCount = currentWeightedCaseCount;

            List<StructureSearchState> parents = batch.groups.get(changeIndex);

            double logLikelihood = 0;
            double prevLogLikelihood = 0;
            for (StructureSearchState state2 : parents) {

                PartialCorrelations correlations = candidateCorrelationsDict.get(state2);

                PartialCorrelations partial2 = correlationsByNode.get(state2.getNode2());
                prevLogLikelihood += partial2.getLocalLogLikelihood();

                weightedCaseCount -= partial2.getLocalLogLikelihood();
                weightedCaseCount += correlations.getLocalLogLikelihood();
                logLikelihood += correlations.getLocalLogLikelihood();
            }

            // A change qualifies only when its total beats the current total, computeScore on the
            // new and old local log-likelihoods exceeds the tolerance, and its total beats the
            // best so far. Ties keep the earlier change.
            boolean supported = false;
            if (weightedCaseCount > currentWeightedCaseCount) {
                double score = Combinations2.computeScore(logLikelihood, prevLogLikelihood, false, true);
                if (score > options.getToleranceOrDefault()) {
                    if (best == null) {
                        supported = true;
                    } else if (weightedCaseCount > best.getScore()) {
                        supported = true;
                    }
                }
            }

            // The new correlations are captured in the same order as parents, and this order lets
            // the apply step pair them back by index.
            if (supported) {
                List<PartialCorrelations> correlations = new ArrayList<>();
                for (StructureSearchState parent : parents) {
                    correlations.add(candidateCorrelationsDict.get(parent));
                }
                best = new Combinations2(change, weightedCaseCount, parents, correlations);
            }
        }

        if (best == null) {
            return new StepResult(true);
        }

        // make the move
        state.weightedCaseCount = best.getScore();
        // Only the nodes whose families changed get new cached correlations, and the total is set
        // to the best move's value.
        for (int parentIndex = 0; parentIndex < best.getParents().size(); parentIndex++) {
            StructureSearchState parent = best.getParents().get(parentIndex);
            PartialCorrelations partial = best.getCorrelations().get(parentIndex);
            Node node = parent.getNode2();
            state.correlationsByNode.put(node, partial);
        }

        // apply the move to the network
        Link link = best.getChange().getLink();
        // The cache is updated before the network. A REVERSE removes the original link and adds a
        // fresh opposite link, so later moves see the new direction.
        LinkChangeType changeType = best.getChange().getChangeType();
        switch (changeType) {
            case ADD:
                // add new link
                network.getLinks().add(link);
                break;
            case REMOVE:
                network.getLinks().remove(link);
                break;
            case REVERSE:
                network.getLinks().remove(link);
                network.getLinks().add(new Link(link.getTo(), link.getFrom()));
                break;
            default:
                throw new IllegalStateException();
        }
        return new StepResult(false);
    }

    /**
     * Check whether any latent variable has at least one link (via the links constraint).
     */
    private static void checkLatentVariables(List<Variable> variables, SearchStructuralLearningOptions options) {
        // With no latent variables there is nothing to check. Otherwise each one must appear in
        // some A_TO_B constraint.
        if (variables.size() == 0) return;

        HashSet<String> nodeNames = new HashSet<>();
        for (Variable v : variables) {
            nodeNames.add(v.getName());
        }
        // Each variable is checked on its own, so the first variable without a link constraint
        // throws.
        for (Variable latentVariable : variables) {
            checkLatentVariable(latentVariable, options);
        }
    }

    /**
     * Passes when any A_TO_B constraint names the latent variable's node as either end. Names are
     * compared with equals, and a null name matches only a null name.
     */
    private static void checkLatentVariable(Variable latentVariable, SearchStructuralLearningOptions options) {
        for (LinkConstraint constraint : options.getLinkConstraints()) {
            if (constraint.getMethod() == LinkConstraintMethod.A_TO_B) {
                if (constraint.getA().getName() == null) {
                    if (latentVariable.getNode().getName() == null) return;
                } else {
                    if (constraint.getA().getName().equals(latentVariable.getNode().getName())) {
                        return;
                    }
                }
                if (constraint.getB().getName() == null) {
                    if (latentVariable.getNode().getName() == null) return;
                } else {
                    if (constraint.getB().getName().equals(latentVariable.getNode().getName())) {
                        return;
                    }
                }

            }
        }
        // Reached only when no A_TO_B constraint mentions the variable's node, and other
        // constraint methods never satisfy this check.
        throw new UnsupportedOperationException("Latent variable [" + latentVariable.getName() + "] has no links (via link constraints) to non-latent variables, which is not supported");
    }

    /**
     * Progress messages are optional, and without a listener this method does nothing.
     */
    private static void reportProgress(SearchStructuralLearningOptions options, String message) {
        if (options.getProgress() == null) return;

        SearchStructuralLearningProgressInfo info = new SearchStructuralLearningProgressInfo(message);
        options.getProgress().update(info);
    }

    /**
     * Gets network to use for inference engine: copies of the nodes, the links required by link constraints,
     * and a cluster node linked to every other node, with parameters learned from the data.
     */
    private static Network buildInferenceNetwork(Network originalNetwork, List<Node> nodes, EvidenceReaderCommandFactory commandFactory, SearchStructuralLearningOptions options) {
        // The copy keeps the network-level settings. Clearing its nodes is expected to leave no
        // variables or links, and anything left over stops construction.
        Network network = originalNetwork.copy();
        network.getNodes().clear();

        if (network.getVariables().size() != 0 || network.getLinks().size() != 0) {
            // should not happen!
            throw new IllegalStateException();
        }

        // Maps each original variable to its copy by position, which relies on Node.copy keeping
        // the variable order.
        final Map<Variable, Variable> mapClusterToInput = new HashMap<>();

        // clusters
        final Map<Node, Node> nodeMap = new HashMap<>();
        // Only the learned nodes are copied, so links involving any other node are not reproduced.
        for (Node child : nodes) {
            Node cNew = child.copy();
            network.getNodes().add(cNew);
            nodeMap.put(child, cNew);

            for (int vIndex = 0; vIndex < child.getVariables().size(); vIndex++) {
                Variable child_variable = child.getVariables().get(vIndex);
                Variable new_child_variable = cNew.getVariables().get(vIndex);
                mapClusterToInput.put(child_variable, new_child_variable);
            }
        }

        // Constraint ends are resolved by name in the original network and then translated through
        // nodeMap.
        for (LinkConstraint constraint : options.getLinkConstraints()) {

            // check the method is supported
            checkConstraintMethod(constraint);

            // A constraint adds a link only when both of its ends, matched by name, are keys of
            // nodeMap. Forbidding constraints add nothing here.
            Node constraintA = originalNetwork.getNodes().get(constraint.getA().getName(), true);
            Node constraintB = originalNetwork.getNodes().get(constraint.getB().getName(), true);
            if (nodeMap.containsKey(constraintA) && nodeMap.containsKey(constraintB)) {
                Node a = nodeMap.get(constraintA);
                Node b = nodeMap.get(constraintB);

                switch (constraint.getMethod()) {
                    case A_TO_B:
                        network.getLinks().add(new Link(a, b));
                        break;
                    case A_TO_B_IF_EXISTS:
                        throw new IllegalStateException();
                    case A_TO_B_IF_CHOICE:
                        throw new IllegalStateException();
                    case A_TO_B_OR_B_TO_A:
                        throw new IllegalStateException();
                    case NOT_A_TO_B_OR_B_TO_A:
                        break;
                    default:
                        throw new UnsupportedOperationException();
                }
            }
        }

        // A single extra discrete node is added as a parent of every copied node. Its states are
        // replaced below with the ten names Cluster1 to Cluster10.
        Variable cluster = new Variable("ae4d1d3b-731c-4220-a258-c3473772c6b4", 10);
        Node clusterNode = new Node(cluster);
        network.getNodes().add(clusterNode);
        // Every node except the cluster node gets an incoming link from it, in addition to any
        // constraint links added above.
        for (Node n : network.getNodes()) {
            if (n != clusterNode) {
                network.getLinks().add(new Link(clusterNode, n));
            }
        }
        cluster.getStates().clear();
        for (int i = 0; i < 10; i++) {
            cluster.getStates().add(new State("Cluster" + (i + 1)));
        }

        // Data is read against the original network, and variableMap redirects each original
        // variable to the same-named variable of the inference network.
        EvidenceReaderCommand command = commandFactory.create(originalNetwork);

        Map<Variable, Variable> variableMap = new HashMap<>();
        List<Variable> inputVariables = new ArrayList<>();
        for (Map.Entry<Variable, Variable> entry : mapClusterToInput.entrySet()) {
            Variable key = entry.getKey();
            inputVariables.add(key);

            variableMap.put(key, network.getVariables().get(key.getName(), true));
        }

        // Parameter learning sees evidence for the inference network's variables, while the
        // cluster variable has no data.
        MappedEvidenceReaderCommand inferenceUtil = new MappedEvidenceReaderCommand(command, originalNetwork, inputVariables, variableMap, null);
        ParameterLearning pl = new ParameterLearning(network, options.getInferenceFactory());
        ParameterLearningOptions plOptions = new ParameterLearningOptions();
        // A fixed seed, a single thread and at most ten iterations make the learned parameters
        // repeatable for the same data.
        plOptions.getInitialization().setMethod(InitializationMethod.AUTO);
        plOptions.setSeed(0);
        plOptions.setMaximumConcurrency(1);
        plOptions.setMaximumIterations(10);
        pl.learn(inferenceUtil, plOptions);
        return network;
    }

    /**
     * Checks that a link from a node with continuous variables only leads to a node whose
     * variables are all continuous.
     */
    private static boolean isCorrelationFree(Link link) {
        // Returns true when the from node has no continuous variables. Otherwise the to node must
        // be entirely continuous. For example, a from node with one continuous variable and a to
        // node with two variables, one of them discrete, gives 1 < 2, so the result is false.
        int fromContinuousCount = countContinuous(link.getFrom());
        if (fromContinuousCount == 0) return true;
        int targetUnknownContinuous = countContinuous(link.getTo());
        if (targetUnknownContinuous < link.getTo().getVariables().size()) {
            return false;
        }
        return true;
    }

    /**
     * Counts variables whose value type is CONTINUOUS, and isCorrelationFree compares that count
     * with the node's variable total.
     */
    private static int countContinuous(Node node) {
        int count = 0;
        for (int i = 0; i < node.getVariables().size(); i++) {
            if (node.getVariables().get(i).getValueType() == VariableValueType.CONTINUOUS) {
                count++;
            }
        }
        return count;
    }

    /**
     * A link can be reversed only if the reversed direction passes the same type rule as an
     * addition and Dag.isDag accepts the original link and the reversed link passed to it, so a
     * reversal that would form a cycle is not offered.
     */
    private static boolean isReversible(Link link) {
        Link reverse = new Link(link.getTo(), link.getFrom());
        if (!isCorrelationFree(reverse)) {
            return false;
        }
        return Dag.isDag(link.getNetwork(), Collections.singletonList(link), Collections.singletonList(reverse));
    }

    // independence is determined from pc algorithm
    private static boolean isAddable(Network network, Link link, EdgeRegistry independence, IndependenceTester2 forbidden) {

        // avoid links where no pair of variables kept an edge in the independence tests
        boolean directlyForbidden = false;
        // When independence tests ran, the link stays eligible only if at least one variable pair
        // can still connect. A single pair is enough, and the labeled break stops the search
        // there.
        if (independence != null) {
            directlyForbidden = true;
            search:
            for (Variable fromVariable : link.getFrom().getVariables()) {
                for (Variable toVariable : link.getTo().getVariables()) {
                    if (independence.canConnect(fromVariable, null, toVariable, null)) {
                        directlyForbidden = false;
                        break search;
                    }
                }
            }
        }

        if (directlyForbidden) {
            return false;
        }

        // A user constraint forbids both directions, so it is looked up for this from/to pair, and
        // any other method found here is an internal error.
        LinkConstraint forbiddenFromUserConstraint = forbidden.getLinkConstraint(link.getFrom(), null, link.getTo(), null);
        if (forbiddenFromUserConstraint != null) {
            if (forbiddenFromUserConstraint.getMethod() != LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A) {
                throw new IllegalStateException();
            }
            return false;
        }

        // do some simple checks that we can connect .e.g. cannot connect cont. to disc.
        if (!isCorrelationFree(link)) {
            return false;
        }

        // duplicate link or reverse of link already exists
        for (Link existing : link.getFrom().getLinks()) {
            // Scanning the from node's links catches both an existing identical link and its
            // reverse, and either one blocks the addition.
            if (existing.getFrom() == link.getFrom() && existing.getTo() == link.getTo()) {
                return false;
            }
            if (existing.getTo() == link.getFrom() && existing.getFrom() == link.getTo()) {
                return false;
            }
        }

        // ensure will be a valid DAG after we add the link
        return Dag.isDag(network, null, Collections.singletonList(link));
    }

    /**
     * Builds the move list from the network of the first node, which is the searched copy.
     * Existing links between learned nodes yield REMOVE and possibly REVERSE unless required, and
     * every ordered pair of distinct nodes yields ADD if isAddable agrees.
     */
    private static List<LinkChange> listMoves(List<Node> nodes, EdgeRegistry independence, IndependenceTester2 required, IndependenceTester2 forbidden) {
        // generate candidate changes to the structure
        Network network = nodes.get(0).getNetwork();

        // Only links with both ends among the learned nodes are candidates, so links involving
        // other nodes are left alone.
        HashSet<Node> nodeDict = new HashSet<>(nodes);
        List<Link> initialLinks = new ArrayList<>();
        for (Link link : network.getLinks()) {
            if (nodeDict.contains(link.getFrom()) && nodeDict.contains(link.getTo())) {
                initialLinks.add(link);
            }
        }

        List<LinkChange> changes = new ArrayList<>();

        // remove or reverse any existing links not required by the user
        for (Link link : initialLinks) {
            // Links required by an A_TO_B constraint are never removed or reversed, so the user's
            // structure survives every iteration.
            LinkConstraint requiredFromUserConstraint = required.getLinkConstraint(link.getFrom(), null, link.getTo(), null);
            if (requiredFromUserConstraint != null) {
                if (requiredFromUserConstraint.getMethod() != LinkConstraintMethod.A_TO_B) {
                    throw new IllegalStateException();
                }
                continue;
            }

            // Every remaining link can be removed, while reversal also needs isReversible.
            changes.add(new LinkChange(link, LinkChangeType.REMOVE));

            if (isReversible(link)) {
                changes.add(new LinkChange(link, LinkChangeType.REVERSE));
            }
        }

        // add any new links
        for (int i = 0; i < nodes.size(); i++) {
            // Tries both directions for each pair, so three nodes give up to six ADD candidates.
            // Each new Link object exists only as a candidate until applyBestMove adds it.
            for (int j = 0; j < nodes.size(); j++) {
                if (i == j) continue;
                Link link = new Link(nodes.get(i), nodes.get(j));
                if (isAddable(network, link, independence, forbidden)) {
                    changes.add(new LinkChange(link, LinkChangeType.ADD));
                }
            }
        }
        return changes;
    }

    /**
     * Holds the search's running score cache between iterations.
     */
    static final class SearchState {

        /**
         * Holds the sum of local log-likelihoods over all learned nodes, despite its name.
         * Candidate totals are compared against this value.
         */
        public double weightedCaseCount;
        /**
         * Holds each learned node's current cross-validated correlations, and applyBestMove reads
         * it to get the old score of a node being changed.
         */
        public Map<Node, PartialCorrelations> correlationsByNode;
    }

    /**
     * Carries the validated inputs of learn, with network being the caller's network rather than
     * the searched copy.
     */
    static final class SearchContext {

        public SearchStructuralLearningOptions options;
        public HashSet<Node> nodes;
        public Network network;
    }

    static final class StepResult {

        /**
         * Set to true when no move qualified, which ends the search loop.
         */
        public boolean added;

        public StepResult(boolean added) {
            this.added = added;
        }
    }

    /**
     * Wraps another reader and, for each row, imputes missing values of the given variables using
     * an inference engine over the clustered network. A row with no missing value skips the query.
     */
    static final class InferenceEvidenceReader implements EvidenceReader {

        private EvidenceReader reader;
        private Variable[] inputVariables;
        private Variable[] queryVariables;
        private Inference inference;
        private QueryOptions queryOptions;
        private QueryOutput output;

        /**
         * Query variables are found by name in the inference network, and one query distribution
         * is added per input variable in the same order, so index i refers to the same variable in
         * every array.
         */
        public InferenceEvidenceReader(EvidenceReader reader, Variable[] inputVariables, Network network, InferenceFactory inferenceFactory) {
            this.reader = reader;
            this.inputVariables = inputVariables;

            // Each reader builds its own engine, query options and output, so every executeReader
            // call starts a new engine.
            this.inference = inferenceFactory.createInferenceEngine(network);
            this.queryOptions = inferenceFactory.createQueryOptions();
            this.output = inferenceFactory.createQueryOutput();

            this.queryVariables = new Variable[inputVariables.length];
            for (int i = 0; i < inputVariables.length; i++) {
                Variable variable = inputVariables[i];
                Variable queryVar = network.getVariables().get(variable.getName(), true);
                queryVariables[i] = queryVar;

                // Continuous variables are queried as a CLGaussian so that a mean can be read, and
                // discrete ones as a Table so that the most probable state can be read.
                Distribution distribution = (queryVar.getValueType() == VariableValueType.CONTINUOUS)
                        ? new CLGaussian(queryVar)
                        : new Table(queryVar);
                inference.getQueryDistributions().add(distribution);
            }
        }

        public void close() {
            reader.close();
        }

        /**
         * Reads the next row from the wrapped reader and returns false at the end of the data.
         * Otherwise it copies known values into the engine as evidence and enables a query only
         * for the variables that are null.
         */
        public boolean read(Evidence evidence, ReadOptions options) {
            boolean read = reader.read(evidence, options);
            if (!read) {
                return false;
            }

            boolean isQueryNeeded = false;
            for (int i = 0; i < inputVariables.length; i++) {
                Double value = evidence.get(inputVariables[i]);
                Variable queryVar = queryVariables[i];
                inference.getEvidence().set(queryVar, value);
                // A missing value makes this row need a query. Known values disable their
                // distribution so that observed data is never overwritten.
                if (value == null) {
                    isQueryNeeded = true;
                    inference.getQueryDistributions().get(i).setIsEnabled(true);
                } else {
                    inference.getQueryDistributions().get(i).setIsEnabled(false);
                }
            }

            // An InconsistentEvidenceException is rethrown as an unchecked exception, which aborts
            // the read.
            if (isQueryNeeded) {
                try {
                    inference.query(queryOptions, output);
                } catch (InconsistentEvidenceException e) {
                    throw new RuntimeException(e);
                }

                for (int i = 0; i < queryVariables.length; i++) {
                    Variable queryVar = queryVariables[i];
                    Variable inputVar = inputVariables[i];
                    QueryDistribution qd = inference.getQueryDistributions().get(i);
                    // Only the enabled distributions are copied back: continuous variables get the
                    // posterior mean, and discrete variables get the index of the state with the
                    // highest probability.
                    if (qd.getIsEnabled()) {
                        Distribution output = qd.getDistribution();
                        if (queryVar.getValueType() == VariableValueType.CONTINUOUS) {
                            double mean = ((CLGaussian) output).getMean(queryVar);
                            evidence.set(inputVar, mean);
                        } else {
                            evidence.setState(inputVar, output.getTable().getMaxValue().getIndex());
                        }
                    }
                }
            }

            return read;
        }
    }

    /**
     * Pairs an inner command with the imputation settings, so each executeReader call returns a
     * new InferenceEvidenceReader over a fresh inner reader.
     */
    static final class InferenceEvidenceReaderCommand implements EvidenceReaderCommand {

        private EvidenceReaderCommand command;
        private Variable[] variables;
        private Network network;
        private InferenceFactory inferenceFactory;

        public InferenceEvidenceReaderCommand(EvidenceReaderCommand command, Variable[] variables, Network network, InferenceFactory inferenceFactory) {
            this.command = command;
            this.variables = variables;
            this.network = network;
            this.inferenceFactory = inferenceFactory;
        }

        /**
         * The caller owns the returned reader, and closing it closes the inner reader.
         */
        public EvidenceReader executeReader() {
            EvidenceReader reader = command.executeReader();
            return new InferenceEvidenceReader(reader, variables, network, inferenceFactory);
        }
    }

    /**
     * Wraps another factory so that every command it produces, plain or partitioned, yields
     * imputing readers.
     */
    static final class InferenceEvidenceReaderCommandFactory implements EvidenceReaderCommandFactory {

        private EvidenceReaderCommandFactory commandFactory;
        private Network network;
        private Variable[] variables;
        private InferenceFactory inferenceFactory;

        public InferenceEvidenceReaderCommandFactory(EvidenceReaderCommandFactory commandFactory, Variable[] variables, Network network, InferenceFactory inferenceFactory) {
            this.commandFactory = commandFactory;
            this.variables = variables;
            this.network = network;
            this.inferenceFactory = inferenceFactory;
        }

        /**
         * The network argument goes to the inner factory to select the data, while imputation
         * always uses the inference network stored in this instance.
         */
        public EvidenceReaderCommand create(Network network) {
            EvidenceReaderCommand command = commandFactory.create(network);
            return new InferenceEvidenceReaderCommand(command, variables, this.network, inferenceFactory);
        }

        /**
         * Keeps the inner factory's fold selection, so cross-validation folds see imputed data for
         * exactly their rows.
         */
        public EvidenceReaderCommand createPartitioned(Network network, DataPartitioning partition, int partitionCount) {
            EvidenceReaderCommand command = commandFactory.createPartitioned(network, partition, partitionCount);
            return new InferenceEvidenceReaderCommand(command, variables, this.network, inferenceFactory);
        }
    }

    /**
     * Combines fold results by summing, per parent set, the local log-likelihood and the weighted
     * case count over all folds.
     */
    static final class PartitionScore implements CrossValidationScore {

        private PartialCorrelations[] partitionCorrelations;

        public PartitionScore(PartitionTestResult[] testResults) {
            // The number of entries is taken from the first fold, so every fold must report the
            // same number of parent sets in the same order. For example, folds giving -10 and -12
            // for entry 0 combine to -22.
            partitionCorrelations = new PartialCorrelations[testResults[0].getCorrelations().length];
            for (int i = 0; i < partitionCorrelations.length; i++) {
                double logLikelihood = 0;
                double wcc = 0;
                for (int j = 0; j < testResults.length; j++) {
                    PartitionTestResult result = testResults[j];

                    logLikelihood += result.getCorrelations()[i].getLocalLogLikelihood();
                    wcc += result.getCorrelations()[i].getWeightedCaseCount();
                }
                partitionCorrelations[i] = new PartialCorrelations(logLikelihood, wcc);
            }
        }

        public PartialCorrelations[] getPartitionCorrelations() {
            return partitionCorrelations;
        }

        /**
         * No single score is produced here, and the search reads getPartitionCorrelations instead.
         */
        public double getScore() {
            return Double.NaN;
        }
    }

    /**
     * Holds one fold's per-family correlations together with their summed local log-likelihood.
     */
    static final class PartitionTestResult implements CrossValidationTestResult {

        private PartialCorrelations[] correlations;
        private double totalWeight;

        /**
         * The total is taken once at construction from the array passed in, and numericValue
         * reports it.
         */
        public PartitionTestResult(PartialCorrelations[] correlations) {
            totalWeight = 0;
            this.correlations = correlations;
            for (PartialCorrelations correlation : correlations) {
                totalWeight += correlation.getLocalLogLikelihood();
            }
        }

        public PartialCorrelations[] getCorrelations() {
            return correlations;
        }

        public Object getValue() {
            return correlations;
        }

        /**
         * Reads the count from the first entry, so the array must not be empty. All entries are
         * expected to share the same count.
         */
        public double getWeightedCaseCount() {
            return correlations[0].getWeightedCaseCount();
        }

        public Double numericValue() {
            return totalWeight;
        }
    }

    /**
     * Carries the network and the scorer built in the cross-validation learn step to the matching
     * test step.
     */
    static final class PartitionNetwork implements CrossValidationNetwork {

        private Network network;
        private SearchScorer searchState;

        public PartitionNetwork(Network network, SearchScorer searchState) {
            this.network = network;
            this.searchState = searchState;
        }

        public SearchScorer getSearchState() {
            return searchState;
        }

        public Network getNetwork() {
            return network;
        }
    }
}
