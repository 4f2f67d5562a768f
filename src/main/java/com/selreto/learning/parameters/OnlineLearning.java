package com.selreto.learning.parameters;

import com.selreto.CausalObservability;
import com.selreto.CollectionAction;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.NetworkMonitor;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.NoisyOrder;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TableIterator;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provides the ability to perform on-line learning (also known as incremental adaptation.)
 */
public final class OnlineLearning {

    /**
     * Lazily built list of every distribution that has an experience table. A null value on the
     * owner means it must be rebuilt before the next adapt.
     */
    final static class TrackedDistributions {

        public List<TrackedDistribution> entries = new ArrayList<TrackedDistribution>();

    };

    /**
     * One adaptable distribution: the node and key that locate it, and the counts table registered
     * as a query distribution with the inference engine for it.
     */
    final static class TrackedDistribution {

        public Node node;
        public NodeDistributionKey key;

        public Distribution counts;

    };

    private Network network;
    private Inference inference;
    private QueryOptions queryOptions;
    private QueryOutput queryOutput;
    private TrackedDistributions tracked;

    /** The network holds its monitors weakly, so this keeps its own. */
    private final NetworkChangeMonitor monitor;

    /**
     * Construct a learning object with the specified network and factory.
     * 
     * @param network the network.
     * @param factory the inference factory.
     */
    public OnlineLearning(Network network, InferenceFactory factory) {
        if (network == null) {
            throw new NullPointerException("network");
        }
        if (factory == null) {
            throw new NullPointerException("factory");
        }
        this.network = network;
        this.inference = factory.createInferenceEngine(this.network);
        this.queryOptions = factory.createQueryOptions();
        this.queryOutput = factory.createQueryOutput();

        // The monitor is registered before tracking is built, so any later network change clears
        // both tracking and the engine's query list.
        monitor = new NetworkChangeMonitor(this.network, this);

        trackAdaptableDistributions();
    }

    /**
     * Retrieve the evidence associated with the learning object.
     * 
     * @return the evidence associated with the learning object.
     */
    public final Evidence getEvidence() {
        return this.inference.getEvidence();
    }

    /**
     * Builds tracking only when it is null. The engine's query list must be empty at that point,
     * because every counts table is added to it here.
     */
    private void trackAdaptableDistributions() {

        if (tracked != null) {
            return;
        }

        TrackedDistributions built = new TrackedDistributions();

        if (this.inference.getQueryDistributions().size() != 0) {
            // we assume the caller doesn't set the main query distributions
            // in on-line learning scenario 
            throw new IllegalStateException();
        }

        for (Node node : this.network.getNodes()) {
            if (node.getVariables().size() == 0) {
                throw new IllegalStateException("A node has zero variables.");
            }
            for (Map.Entry<NodeDistributionKey, Distribution> d : node.getDistributions().entrySet()) {
                NodeDistributionKey key = d.getKey();

                // Only distributions with an experience table are adapted. Others are left out of
                // tracking and of the query.
                if (node.getDistributions().get(key, NodeDistributionKind.EXPERIENCE) == null) {
                    continue;
                }

                // These checks run only for distributions that will be adapted, so a temporal or
                // continuous node without experience is accepted.
                if (node.getTemporalType() != TemporalType.CONTEMPORAL) {
                    throw new UnsupportedOperationException("On-line learning not currently supported for temporal nodes");
                }

                for (Variable variable : node.getVariables()) {
                    if (variable.getValueType() != VariableValueType.DISCRETE) {
                        throw new UnsupportedOperationException("On-line learning not currently supported for continuous variables");
                    }
                }

                TrackedDistribution entry = new TrackedDistribution();

                entry.node = node;
                entry.key = key;

                built.entries.add(entry);

                // The counts table spans the same sorted variables as the node distribution, so
                // its cells line up with the prior and posterior tables in updateDistribution.
                Table counts = new Table(node.getDistributions().get(key).getSortedVariables(), HeadTail.HEAD);
                entry.counts = counts;
            }
        }

        for (TrackedDistribution entry : built.entries) {
            this.inference.getQueryDistributions().add(entry.counts);
        }

        tracked = built;
    }

    /**
     * Adapt one or more distributions within the network to the observed evidence specified.
     * 
     * @param evidence the evidence.
     * @param options on-line learning options.
     * @throws com.selreto.inference.InconsistentEvidenceException if the evidence is inconsistent.
     */
    public final void adapt(Evidence evidence, OnlineLearningOptions options) throws InconsistentEvidenceException {

        if (evidence == null) {
            throw new NullPointerException("evidence");
        }

        // Empty evidence returns before options is checked, so a null options value is accepted in
        // that case.
        if (evidence.size() == 0) {
            // no evidence set, so nothing to do
            return;
        }

        // The weight must be exactly 1. Any other value, including 0, is rejected.
        if (evidence.getWeight() != 1d) {
            throw new UnsupportedOperationException("On-line learning does not yet support custom weights");
         }

        if (options == null) {
            throw new NullPointerException("options");
        }

        int destinations = 0;

        // The copy is skipped when the caller passes the engine's own evidence object obtained
        // from getEvidence.
        if (this.inference.getEvidence() != evidence) {
            this.inference.getEvidence().copy(evidence);
        }

        // A network change since the last call may have reset tracking. It must be rebuilt before
        // the query so the counts tables are registered.
        trackAdaptableDistributions();

        this.queryOptions.setDecisionAlgorithm(options.getDecisionAlgorithm());

        // One query covers every tracked counts table for the current evidence.
        this.inference.query(queryOptions, queryOutput);

        for (TrackedDistribution tracked : this.tracked.entries) {

            Node node = tracked.node;
            NodeDistributionKey key = tracked.key;

            if (node.getDistributions().get(key, NodeDistributionKind.EXPERIENCE) == null) {
                continue;
            }

            Distribution experience = node.getDistributions().get(key, NodeDistributionKind.EXPERIENCE);

            Distribution counts = tracked.counts;

            Distribution fading = node.getDistributions().get(key, NodeDistributionKind.FADING);

            // Experience and fading are passed separately. Fading only weights the prior, while
            // the unfaded experience is the base copied for the new experience table.
            updateDistribution(node, key, counts.getTable(), experience.getTable(), fading);

            destinations++;
        }

        // Reached when no tracked distribution has an experience table, including a network with
        // none at all. The query has already run by then.
        if (destinations == 0) {
            throw new IllegalStateException("Zero distributions were updated.  Ensure node distributions that you want to adapt have associated experience tables assigned and optionally fading tables.");
        }
    }

    /**
     * Updates one node distribution, one parent configuration at a time. Prior pseudo-counts are
     * the current probabilities times the faded experience, the queried table is the soft
     * observation, and the result is moment-matched back to probabilities plus a new experience
     * table.
     */
    private static void updateDistribution(Node node, NodeDistributionKey key, Distribution distributionObs, Distribution distributionExp, Distribution distributionFading) {

        if (!(distributionObs instanceof Table)) {
            throw new UnsupportedOperationException("Only currently supported for Table distributions");
        }

        Distribution e = distributionExp;
        if (distributionFading != null) {
            e = distributionExp.multiply(distributionFading).getTable();
        }

        // Prior pseudo-counts per cell. For example, a cell with probability 0.8 and experience 10
        // gives 8.
        Table prior = node.getDistributions().get(key).multiply(e).getTable();

        // Both are copies, so the network's own tables stay untouched until both are set at the
        // end.
        Distribution post = node.getDistributions().get(key).copy();
        Distribution tot = distributionExp.copy();

        List<Variable> all = new ArrayList<Variable>();
        List<Variable> parentsOnly = new ArrayList<Variable>();

        // Iteration order puts the parent variables first and the node's own variables last. The
        // node's states therefore vary fastest, and each run of childStateCount cells is one
        // parent configuration.
        for (VariableContext vc : distributionObs.getSortedVariables()) {
            all.add(vc.getVariable());
            parentsOnly.add(vc.getVariable());
        }

        // Product of the node's own state counts. For example, variables with 2 and 3 states give
        // 6.
        int childStateCount = 1;
        for (Variable v : node.getVariables()) {
            all.remove(v);
            parentsOnly.remove(v);
            childStateCount *= v.getStates().size();
        }

        // the node's own variables are appended after the parent variables
        for (Variable v : node.getVariables()) {
            all.add(v);
        }

        TableIterator s = new TableIterator(distributionObs.getTable(), all, null);
        TableIterator p = new TableIterator(prior, all, null);
        TableIterator te = new TableIterator(tot.getTable(), parentsOnly, null);  // intentionally parentsOnly to ensure only the non-child variables
        TableIterator sf = new TableIterator(post.getTable(), all, null);

        // For example, a 24-cell table with childStateCount 6 gives 4 parent rows.
        int parentRows = distributionObs.getTable().size() / childStateCount;

        for (int pRow = 0; pRow < parentRows; pRow++) {

            boolean skipRow = false;

            double totalPrior = 0d;
            double totalObs = 0d;

            double[] obs = new double[childStateCount];
            double[] pri = new double[childStateCount];

            // s and p advance here before any skip test, so they stay in step with sf and te for
            // skipped rows too.
            for (int i = 0; i < childStateCount; i++) {
                double x = p.getValue();
                pri[i] = x;
                totalPrior += x;

                double o = s.getValue();
                obs[i] = o;
                totalObs += o;

                s.increment();
                p.increment();
            }

            // Skipped rows still advance sf and te, which keeps all four iterators on the same
            // parent row. Cells in a skipped row keep their old probabilities and experience.
            if (totalPrior == 0d) {
                skipRow = true;
            }

            if (totalObs == 0d) {
                skipRow = true;
            }

            if (skipRow) {
                // not possible to update this part of the distribution
                for (int i = 0; i < childStateCount; i++) {
                    sf.increment();
                }
                te.increment();
                continue;
            }

            Mixture mix = buildMixture(childStateCount, pri, obs, totalObs);

            {
                double[] posteriorMean = posteriorMeans(childStateCount, mix);
                double[] posteriorVar = posteriorVariances(childStateCount, posteriorMean, mix);

                // store on output
                for (int i = 0; i < childStateCount; i++) {
                    // The posterior means become the new probabilities for this parent row.
                    sf.setValue(posteriorMean[i]);
                    sf.increment();
                }

                // Both tests are exact. A certain outcome adds one unit to this row's experience.
                // Any other outcome replaces the experience with the matched concentration rather
                // than adding to it.
                boolean allZero = allZero(posteriorVar);
                boolean unitBasisVector = isUnitVector(posteriorMean);

                double totExpNew = te.getValue();
                if (allZero && unitBasisVector) {
                    // no uncertainty
                    totExpNew += 1d;
                } else {
                    double concentration = computeConcentration(posteriorMean, posteriorVar);

                    totExpNew = concentration;
                }

                te.setValue(totExpNew);

                te.increment();
            }

        }

        // Every iterator must have visited each cell exactly once. A mismatch means the variable
        // layout and childStateCount disagree.
        if (s.getRow() != distributionObs.getTable().size()) {
            throw new IllegalStateException();
        }
        if (p.getRow() != prior.size()) {
            throw new IllegalStateException();
        }
        if (te.getRow() != tot.getTable().size()) {
            throw new IllegalStateException();
        }
        if (sf.getRow() != post.getTable().size()) {
            throw new IllegalStateException();
        }

        if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
            DistributionCache.initNoisyOrTable(post.getTable(), node);
        }

        // The adapt loop iterates the entries list it obtained at its start, so a tracking reset
        // triggered by these sets does not cut that loop short.
        node.getDistributions().set(key, post);
        node.getDistributions().set(key, NodeDistributionKind.EXPERIENCE, tot);


    }

    /**
     * Any non-positive value, including a negative one, counts as zero. An empty array returns
     * true.
     */
    private static boolean allZero(double[] array) {
        for (double x : array) {
            if (x > 0d) {
                return false;
            }
        }
        return true;
    }

    /**
     * Comparison is exact: the result is true only for exactly one 1 with all other values exactly
     * 0, so values off by rounding fail. An empty array returns false.
     */
    private static boolean isUnitVector(double[] array) {
        int found = 0;
        for (double x : array) {
            if (x == 1d) {
                found++;
                continue;
            }
            if (x == 0d) {
                continue;
            }
            return false;
        }
        return found == 1;
    }

    final static class WeightedComponent {

        private CountVector vector;
        private double weight;

        public WeightedComponent(double weight, CountVector vector) {
            this.weight = weight;
            this.vector = vector;
        }

        public final CountVector getVector() {
            return this.vector;
        }

        public final double getWeight() {
            return this.weight;
        }
    }

    /**
     * Mixture of Dirichlet count vectors for one parent row. Component j stands for one
     * observation of child state j, and the residual for this row not being observed.
     */
    final static class Mixture {

        public List<WeightedComponent> components;
        public WeightedComponent residual;

    }

    /**
     * For example, prior counts [2, 1] and obs [0.3, 0.1] give components [3, 1] with weight 0.3
     * and [2, 2] with weight 0.1, plus residual [2, 1] with weight 0.6.
     */
    private static Mixture buildMixture(int childStateCount, double[] priorProbs, double[] obs, double totalObs) {

        Mixture mix = new Mixture();
        mix.components = new ArrayList<WeightedComponent>();

        for (int c = 0; c < childStateCount; c++) {

            // p is the prior plus one observation of state c
            double[] p = new double[childStateCount];
            for (int i = 0; i < childStateCount; i++) {
                p[i] = priorProbs[i];
                if (i == c) {
                    p[i]++;
                }
            }

            mix.components.add(new WeightedComponent(obs[c], new CountVector(p)));
        }

        // and the rest
        // p is the unchanged prior
        double residualPrior = 1d - totalObs;
        double[] pr = new double[childStateCount];
        for (int i = 0; i < childStateCount; i++) {
            pr[i] = priorProbs[i];
        }

        // The residual weight is 1 minus totalObs. It is zero or negative when the row's observed
        // mass reaches 1 or more, and the later sums ignore non-positive weights.
        mix.residual = new WeightedComponent(residualPrior, new CountVector(pr));

        return mix;
    }

    /**
     * Law of total variance per state: the weighted sum of each component's variance plus its
     * squared distance from the mixture mean. Call this after posteriorMeans, whose size check
     * guards get(j) here.
     */
    private static double[] posteriorVariances(int childStateCount, double[] posteriorMean, Mixture mix) {

        double[] varianceTotal = new double[childStateCount];

        for (int i = 0; i < childStateCount; i++) {
            double ithMean = posteriorMean[i];

            double varianceWithinGaussian = 0d;

            // components
            for (int j = 0; j < childStateCount; j++) {
                WeightedComponent component = mix.components.get(j);
                double prob = component.getWeight();
                if (prob > 0d) {
                    CountVector g = component.getVector();
                    double jthMean = g.probability(i);

                    double jthV = g.variance(i);
                    double withinComponentContribution = jthV + Math.pow(jthMean - ithMean, 2d);

                    varianceWithinGaussian += prob * withinComponentContribution;
                }
            }

            // residual
            double prob = mix.residual.getWeight();
            if (prob > 0d) {
                WeightedComponent component = mix.residual;
                CountVector g = component.getVector();
                double jthMean = g.probability(i);

                double jthV = g.variance(i);
                double withinComponentContribution = jthV + Math.pow(jthMean - ithMean, 2d);

                varianceWithinGaussian += prob * withinComponentContribution;
            }

            varianceTotal[i] = varianceWithinGaussian;
        }

        return varianceTotal;
    }

    /**
     * Weighted average of component means. Weights of zero or less are skipped and the result is
     * not renormalised.
     */
    private static double[] posteriorMeans(int childStateCount, Mixture mix) {

        if (mix.components.size() != childStateCount) {
            throw new IllegalStateException();
        }

        double[] meanTotal = new double[childStateCount];

        for (int i = 0; i < childStateCount; i++) {
            double ithMean = 0d;

            for (int j = 0; j < childStateCount; j++) {

                WeightedComponent component = mix.components.get(j);
                double prob = component.getWeight();
                if (prob > 0d) {
                    CountVector g = component.getVector();
                    double jthMean = g.probability(i);  // mean == probability for dirichlet

                    ithMean += prob * jthMean;
                }
            }

            CountVector g = mix.residual.getVector();
            double prob = mix.residual.getWeight();
            if (prob > 0d) {
                double jthMean = g.probability(i);  // mean == probability for dirichlet                    

                ithMean += prob * jthMean;
            }

            meanTotal[i] = ithMean;
        }

        return meanTotal;
    }

    /**
     * Moment matching: for a Dirichlet with total α0, the summed variances equal the sum of m(1−m)
     * divided by (α0+1), so α0 = m/v − 1. For example, means [0.5, 0.5] and variances [0.05, 0.05]
     * give m = 0.5, v = 0.1 and a concentration of 4.
     */
    private static double computeConcentration(double[] posteriorMeans, double[] posteriorVariances) {

        double m = 0d;
        double v = 0d;
        for (int i = 0; i < posteriorMeans.length; i++) {
            double posteriorMean = posteriorMeans[i];
            m += posteriorMean * (1d - posteriorMean);
            double posteriorVariance = posteriorVariances[i];
            v += posteriorVariance;
        }

        double concentration;

        final double tolerance = 0.001d;

        // A variance between −tolerance and 0 falls through to the sum branch instead of throwing.
        if (v > 0d) {
            concentration = m / v - 1d;
        } // allow some tolerance on variance, as some rounding errors might occur
        else if (v < -tolerance) {
            throw new IllegalStateException("Negative variance");
        } else {
            // if variance is zero, then return the sum of posteriorMeans
            // (would be one for unit basis vector, but may be some other positive value in other scenarios)
            double sum = 0d;
            for (int i = 0; i < posteriorMeans.length; i++) {
                sum += posteriorMeans[i];
            }
            return sum;
        }

        return concentration;
    }

    /**
     * Resets tracking on any network change. The query list is cleared as well because
     * trackAdaptableDistributions throws when that list is not empty.
     */
    final static class NetworkChangeMonitor implements NetworkMonitor {

        private OnlineLearning learning;

        /**
         * Construct a network change monitor for the specified network.
         * 
         * @param network the network to attach to.
         * @param learning the learning object to reset on changes.
         */
        public NetworkChangeMonitor(Network network, OnlineLearning learning) {
            if (network == null) {
                throw new NullPointerException("network");
            }
            network.addMonitor(this);
            this.learning = learning;
        }

        /**
         * Invoked when a {@link com.selreto.Node node} causal observability changes.
         * 
         * @param node the node.
         * @param newCausalObservability the new causal observability.
         * @param oldCausalObservability the old causal observability.
         */
        @Override
        public final void causalObservabilityChanged(Node node, CausalObservability newCausalObservability, CausalObservability oldCausalObservability) {
            this.learning.tracked = null;
            this.learning.inference.getQueryDistributions().clear();
        }

        /**
         * Invoked when a node distribution changes.
         *
         * @param node the node.
         * @param key the key for the change.
         * @param kind the kind for the change.
         * @param newDistribution the new distribution.
         * @param oldDistribution the old distribution.
         */
        @Override
        public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution) {
            this.learning.tracked = null;
            this.learning.inference.getQueryDistributions().clear();
        }

        /**
         * Invoked when the links collection associated with the network changes.
         * 
         * @param index the index of the change.
         * @param add the link added.
         * @param remove the link removed.
         * @param action the action.
         * @param complete the completion flag.
         */
        @Override
        public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean complete) {
            this.learning.tracked = null;
            this.learning.inference.getQueryDistributions().clear();
        }

        /**
         * Invoked when the nodes collection associated with the network changes.
         * 
         * @param index the index of the change.
         * @param add the node added.
         * @param remove the node removed.
         * @param action the action.
         * @param complete the completion flag.
         */

        @Override
        public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean complete) {
            this.learning.tracked = null;
            this.learning.inference.getQueryDistributions().clear();
        }

        /**
         * Invoked when a {@link com.selreto.Node node} noisy type changes.
         * 
         * @param node the node.
         * @param newNoisyType the new noisy type.
         * @param oldNoisyType the old noisy type.
         */
        @Override
        public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType) {
            this.learning.tracked = null;
            this.learning.inference.getQueryDistributions().clear();
        }

        /**
         * Invoked when the noisy order of a link changes.
         * 
         * @param link the link.
         * @param newNoisyOrder the new noisy order.
         * @param oldNoisyOrder the old noisy order.
         */
        @Override
        public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyOrder) {
            this.learning.tracked = null;
            this.learning.inference.getQueryDistributions().clear();
        }

        /**
         * Invoked when the states collection associated with a variable changes.
         * 
         * @param variable the variable.
         * @param index the index of the change.
         * @param add the state added.
         * @param remove the state removed.
         * @param action the action.
         * @param complete the completion flag.
         */
        @Override
        public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean complete) {
            this.learning.tracked = null;
            this.learning.inference.getQueryDistributions().clear();
        }

        /**
         * Invoked when the variables collection associated with the network changes.
         * 
         * @param index the index of the change.
         * @param add the variable added.
         * @param remove the variable removed.
         * @param action the action.
         * @param complete the completion flag.
         */
        @Override
        public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean complete) {
            this.learning.tracked = null;
            this.learning.inference.getQueryDistributions().clear();
        }
    }

}
