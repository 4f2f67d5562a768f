/*
 * Scores each requested state count for a discrete variable by cross validation. For every count
 * it copies the network, replaces the variable's states with that many generic states, and then
 * runs k-fold cross validation the configured number of times. Learning on training folds is
 * delegated to the caller's actions, and each test fold is scored by its summed log-likelihood.
 * The median of the run scores becomes that count's score. Results are returned both in request
 * order and sorted from highest to lowest score, and cancellation is polled before each count and
 * before each test partition is scored.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.State;
import com.selreto.StateValueType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.CrossValidation;
import com.selreto.data.CrossValidationActions;
import com.selreto.data.CrossValidationCombineMethod;
import com.selreto.data.CrossValidationNetwork;
import com.selreto.data.CrossValidationScore;
import com.selreto.data.CrossValidationTestResult;
import com.selreto.data.DataPartitioning;
import com.selreto.data.DefaultCrossValidationNetwork;
import com.selreto.data.DefaultCrossValidationScore;
import com.selreto.data.DefaultCrossValidationTestResult;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Calculates a cross validation test score for a range a value for a given discrete cluster variable.
 */
public final class ClusterCount {

    private ClusterCount() {
    }

    /**
     * A null cancellation object means the run can never be cancelled. Throwing
     * CancellationException abandons detect part-way, and any scores already computed are
     * discarded.
     */
    private static void checkCancellation(final ClusterCountOptions options) {
        if (options.getCancellation() == null) {
            return;
        }

        if (options.getCancellation().getCancel()) {
            throw new CancellationException();
        }
    }

    /**
     * Calculates a cross validation test score for a range a value for a given discrete cluster variable.
     */
    public static ClusterCountOutput detect(
            final Network network,
            final Variable cluster,
            final List<Integer> clusterCounts,
            final ClusterCountActions actions,
            final ClusterCountOptions options) {

        if (network == null) {
            throw new NullPointerException("network");
        }

        if (cluster == null) {
            throw new NullPointerException("cluster");
        }

        if (clusterCounts == null) {
            throw new NullPointerException("clusterCounts");
        }

        if (options == null) {
            throw new NullPointerException("options");
        }

        // Each copy of the network is later searched by this variable's name, so the variable must
        // come from the network being scored.
        if (!network.getVariables().contains(cluster)) {
            throw new IllegalArgumentException("Cluster does not belong to network");
        }

        if (cluster.getValueType() != VariableValueType.DISCRETE) {
            throw new IllegalArgumentException("Cluster must be a discrete variable");
        }

        if (cluster.getStateValueType() != StateValueType.NONE) {
            throw new IllegalArgumentException("Only supported for variables with StateValueType = None");
        }

        // A count of 1 gives the variable a single state, so that configuration acts as the
        // comparison model without a meaningful cluster.
        if (options.getEnsureTestWithoutCluster()) {
            if (!(clusterCounts.contains(1))) {
                throw new IllegalArgumentException("Cluster counts must include a value of 1, when options.EnsureTestWithoutCluster is true (recommended)");
            }
        }

        // Because this check runs after the count-of-1 check, an empty list with that option on
        // fails with the count-of-1 message.
        if (clusterCounts.size() <= 0) {
            throw new IllegalArgumentException("At least 1 cluster counts must be specified.");
        }

        // Indexed in the same order as clusterCounts, so scores[j] always belongs to
        // clusterCounts.get(j).
        final ClusterScore[] scores = new ClusterScore[clusterCounts.size()];

        for (int j = 0; j < scores.length; j++) {

            checkCancellation(options);

            final int clusterCount =
                    clusterCounts.get(j);

            // Counts are validated inside the loop, so an invalid count later in the list is
            // reported only after all earlier counts have been fully scored.
            if (clusterCount <= 0) {
                throw new IllegalArgumentException(
                        "Each cluster count must be >= 1");
            }

            // Each count gets its own copy, and its states are replaced on the copy's variable,
            // which is looked up by name.
            final Network copiedNetwork = network.copy();
            {
                final Variable copiedCluster = copiedNetwork
                        .getVariables().get(cluster.getName(), true);

                // Existing states are dropped and renamed from 1 upward; for example, a count of 3
                // produces Cluster1, Cluster2 and Cluster3.
                copiedCluster.getStates().clear();
                for (int i = 0; i < clusterCount; i++) {
                    copiedCluster.getStates().add(
                            new State(
                                    "Cluster" + (i + 1)));
                }
            }

            final List<Double> runScores =
                    new ArrayList<Double>();

            // The options setter rejects values below 1, so runScores always holds at least one
            // score.
            for (int run = 0; run < options.getRunsPerConfiguration(); run++) {

                final double score;
                {
                    // The learn, test and combine callbacks are driven by kFold, which is expected
                    // to return a single combined score for the whole run.
                    final CrossValidationScore[] foldScores =
                            CrossValidation.kFold(
                                    options.getPartitions(),
                                    1,
                                    new CrossValidationActions() {
                                        public CrossValidationNetwork learn(
                                                final DataPartitioning trainingPartitioning) {
                                            // Copying again for each fold means every fold starts
                                            // learning from the same untrained network with the
                                            // new states, rather than from another fold's result.
                                            final Network copy = copiedNetwork.copy();
                                            final EvidenceReaderCommand command = actions.createEvidenceReaderCommand(copy, trainingPartitioning);
                                            actions.learn(copy, command);
                                            return new DefaultCrossValidationNetwork(copy);
                                        }

                                        public CrossValidationTestResult[] test(
                                                final DataPartitioning testPartitioning,
                                                final CrossValidationNetwork trainingNetwork) {

                                            // The test partition is read against the network that
                                            // was learned on the matching training partition.
                                            final EvidenceReaderCommand command = actions.createEvidenceReaderCommand(trainingNetwork.getNetwork(), testPartitioning);
                                            final DefaultCrossValidationTestResult result =
                                                    evaluateTestPartition(
                                                            trainingNetwork.getNetwork(),
                                                            command,
                                                            options);
                                            return new CrossValidationTestResult[]{result};
                                        }

                                        public CrossValidationScore combine(
                                                final int expectedTotalCount,
                                                final CrossValidationTestResult[] testResults) {

                                            // Fold results are added together without weighting to
                                            // give one score for the run.
                                            final double score = CrossValidation.combine(
                                                    Arrays.asList(testResults),
                                                    CrossValidationCombineMethod.UNWEIGHTED_SUM);
                                            return new DefaultCrossValidationScore(score);
                                        }
                                    });
                    // Any number of scores other than exactly one is treated as an internal error.
                    if (foldScores.length != 1) {
                        throw new IllegalStateException();
                    }
                    score = foldScores[0].getScore();
                }
                runScores.add(score);
            }
            // The list is sorted before the median is taken; for example, runs scoring -120, -100
            // and -110 become -120, -110, -100, giving a median of -110.
            Collections.sort(runScores);

            final double medianScore =
                    InformationStatistics.median(runScores);

            scores[j] = new ClusterScore(clusterCount, medianScore);
        }

        // The sort works on a copy so that scores keeps request order. The negated compareTo puts
        // the highest score first; for example, counts 1, 2 and 3 scoring -500, -450 and -470 sort
        // as 2, 3, 1.
        final ClusterScore[] sortedScores = new ClusterScore[clusterCounts.size()];
        System.arraycopy(scores, 0, sortedScores, 0, scores.length);
        Arrays.sort(sortedScores, new Comparator<ClusterScore>() {
            public int compare(
                    final ClusterScore x,
                    final ClusterScore y) {
                return -(Double.valueOf(x.getScore())
                        .compareTo(Double.valueOf(y.getScore())));
            }
        });

        final ClusterCountOutput output =
                new ClusterCountOutput(
                    Arrays.asList(scores),
                    Arrays.asList(sortedScores));
        return output;
    }


    /**
     * Builds an inference engine on the trained network and loads each test case into its
     * evidence. It queries each case and adds up the case weights and per-case log-likelihoods. An
     * empty partition yields a weight of 0 and a log-likelihood of 0.
     */
    private static DefaultCrossValidationTestResult evaluateTestPartition(
            final Network network,
            final EvidenceReaderCommand command,
            final ClusterCountOptions options) {

        checkCancellation(options);

        final Inference inference =
                options.getInferenceFactory().createInferenceEngine(network);

        final QueryOptions queryOptions =
                options.getInferenceFactory().createQueryOptions();
        // The log-likelihood has to be requested so that queryOutput carries a per-case value to
        // add up.
        queryOptions.setLogLikelihood(true);

        final QueryOutput queryOutput =
                options.getInferenceFactory().createQueryOutput();

        double weight = 0d;
        double logL = 0d;

        // The finally block closes the reader even when a query throws or cancellation is raised.
        final EvidenceReader reader = command.executeReader();
        try {
            final DefaultReadOptions readOptions = new DefaultReadOptions();

            // Each read replaces the engine's evidence with the next case, and the loop ends when
            // read returns false.
            while (reader.read(inference.getEvidence(), readOptions)) {
                final double caseWeight;

                try {
                    inference.query(
                            queryOptions,
                            queryOutput);
                } catch (final InconsistentEvidenceException ex) {
                    // Inconsistent evidence is wrapped in an unchecked exception, which aborts the
                    // whole detect call rather than skipping the case.
                    throw new RuntimeException(ex);
                }

                // The case weight is read from the evidence that the reader just filled in.
                caseWeight = inference.getEvidence().getWeight();

                weight += caseWeight;

                logL += queryOutput.getLogLikelihood();
            }
        } finally {
            reader.close();
        }

        return new DefaultCrossValidationTestResult(weight, logL, logL);
    }
}
