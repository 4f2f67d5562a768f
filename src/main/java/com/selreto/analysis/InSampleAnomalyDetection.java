/*
 * Scores how unusual a case is by comparing its log-likelihood with histograms learned per fold.
 * learn drives k-fold cross-validation only through its learn callback. Each fold copies the
 * network, lets the caller's actions train the copy on the training partition, and fits a
 * HistogramDensity to values from WeightedEvidenceIterable on that copy. After the folds, one
 * inference context per fold is built with log-likelihood enabled and a map from original to
 * copied variables. test scores evidence against every fold and keeps the lowest result.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.data.CrossValidation;
import com.selreto.data.CrossValidationActions;
import com.selreto.data.CrossValidationNetwork;
import com.selreto.data.CrossValidationScore;
import com.selreto.data.CrossValidationTestResult;
import com.selreto.data.DataPartitioning;
import com.selreto.data.DefaultCrossValidationNetwork;
import com.selreto.data.DefaultCrossValidationScore;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class InSampleAnomalyDetection {

    /**
     * The instance whose evidence test accepts; variableMap keys are this network's variables.
     */
    private Network network;

    /**
     * One entry per learn callback, in the order kFold calls it; index i pairs with
     * scoringContexts index i.
     */
    private List<DensityIntegrator> folds = new ArrayList<>();

    private List<InferenceContext> scoringContexts = new ArrayList<>();

    /**
     * Instances come only from learn, which fills every field.
     */
    private	InSampleAnomalyDetection()
    {
    }

    /**
     * Rejects networks with any non-contemporal node before any fold is learned.
     */
    public static InSampleAnomalyDetection learn(
        Network network,
        EvidenceReaderCommandFactory evidenceReaderCommandFactory,
        InSampleAnomalyDetectionActions actions,
        InSampleAnomalyDetectionOptions options) {

        if (network == null) {
            throw new NullPointerException("network");
        }

        if (evidenceReaderCommandFactory == null) {
            throw new NullPointerException("evidenceReaderCommandFactory");
        }

        if (actions == null) {
            throw new NullPointerException("actions");
        }

        if (options == null) {
            throw new NullPointerException("options");
        }

        InSampleAnomalyDetection detection = new InSampleAnomalyDetection();

        detection.network = network;

        for (Node node : network.getNodes()) {
            if (node.getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("Time series/sequences not currently supported");
            }
        }

        {
            CrossValidationActions cvActions = new CrossValidationActions() {

                private Network sourceNetwork = network;
                private EvidenceReaderCommandFactory commandFactory = evidenceReaderCommandFactory;
                private InSampleAnomalyDetectionOptions detectionOptions = options;
                private InSampleAnomalyDetectionActions learnActions = actions;

                // Lets the callback append each fold's integrator to the instance being built.
                private InSampleAnomalyDetection owner = detection;

                @Override
                public final CrossValidationNetwork learn(DataPartitioning trainingPartitioning) {

                    // clone the network
                    Network clone = sourceNetwork.copy();

                    // use the existing options
                    EvidenceReaderCommand command = commandFactory.createPartitioned(clone, trainingPartitioning, detectionOptions.getPartitions());

                    learnActions.learn(clone, command);

                    DensityIntegrator integrator = new DensityIntegrator();
                    integrator.network = clone;

                    owner.folds.add(integrator);

                    // Default options, so the bin count is whatever HistogramDensityOptions starts
                    // with.
                    HistogramDensityOptions histogramDensityOptions = new HistogramDensityOptions();
                    integrator.density = HistogramDensity.learn(
                            new WeightedEvidenceIterable(
                                    integrator.network,
                                    command,
                                    detectionOptions.getInferenceFactory()
                            ),
                            histogramDensityOptions
                    );

                    return new DefaultCrossValidationNetwork(clone);
                }

                @Override
                public final CrossValidationTestResult[] test(DataPartitioning testPartitioning, CrossValidationNetwork crossValidationNetwork) {

                    // No held-out scoring is done; folds exist only to produce trained copies and
                    // their densities.
                    return new CrossValidationTestResult[]{ };
                }

                @Override
                public final CrossValidationScore combine(int metric, CrossValidationTestResult[] testResults) {

                    return new DefaultCrossValidationScore(Double.NaN);
                }
            };

            CrossValidationScore[] cvResults = CrossValidation.kFold(
                    options.getPartitions(),
                    0,
                    cvActions
            );
            // kFold is expected to return no scores here, as test yields no results.
            if (cvResults.length != 0) {
                throw new IllegalStateException();
            }
        }

        // create reusable scoring contexts
        for (int i = 0; i < detection.folds.size(); i++) {
            DensityIntegrator integrator = detection.folds.get(i);
            InferenceContext context = new InferenceContext();
            context.inference = options.getInferenceFactory().createInferenceEngine(integrator.network);
            context.queryOptions = options.getInferenceFactory().createQueryOptions();
            context.queryOutput = options.getInferenceFactory().createQueryOutput();

            // Needed so queryOutput.getLogLikelihood carries the value that scoreEvidence passes
            // to cdf.
            context.queryOptions.setLogLikelihood(true);

            context.variableMap = new HashMap<>();

            for (Variable net1Variable : network.getVariables()) {
                // Matches variables by name, so evidence set on the original network can be copied
                // onto the fold's copy.
                Variable net2Variable = integrator.network.getVariables().get(net1Variable.getName(), true);
                context.variableMap.put(net1Variable, net2Variable);
            }

            detection.scoringContexts.add(context);
        }
        return detection;
    }

    /**
     * Returns the fold histogram's cdf of the case's log-likelihood, a value from 0 to 1. The
     * result is low when the case's log-likelihood lies in the lower tail of that fold's
     * histogram.
     */
    private static double scoreEvidence(
            Evidence evidence,
            InferenceContext context,
            DensityIntegrator integrator)
    {
        // copy the evidence to the scoring context
        InformationStatistics.copyEvidence(
                evidence,
                context.inference.getEvidence(),
                evidence.getNetwork().getVariables(),
                context.variableMap,
                null
        );

        try {
            context.inference.query(context.queryOptions, context.queryOutput);
        } catch (InconsistentEvidenceException ex) {
            // Wraps the checked exception so callers of test need not declare it.
            throw new RuntimeException(ex);
        }

        double logLikelihood = context.queryOutput.getLogLikelihood();

        return integrator.density.cdf(logLikelihood);
    }

    public final InSampleAnomalyDetectionOutput test(Evidence evidence) {

        if (evidence == null) {
            throw new NullPointerException("evidence");
        }

        // Identity rather than equality is required, since variableMap lookups use this network's
        // variable objects.
        if (evidence.getNetwork() != this.network) {
            throw new IllegalArgumentException("Network is not the same instance used to create this in-sample anomaly detection instance");
        }

        int foldCount = this.folds.size();

        Double score = null;
        // Keeps the minimum across folds: fold scores 0.4, 0.1 and 0.3 give 0.1. With no folds the
        // score stays null.
        for (int i = 0; i < foldCount; i++) {
            DensityIntegrator integrator = this.folds.get(i);
            double scoreOfFold = scoreEvidence(evidence, scoringContexts.get(i), integrator);
            if (score == null) {
                score = scoreOfFold;
            }
            else {
                if (scoreOfFold < score) {
                    score = scoreOfFold;
                }
            }
        }

        return new InSampleAnomalyDetectionOutput(score);
    }
}
