package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InconsistentEvidenceException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Analyzes one or more evidence variables simultaneously for significance by determining the impact on log likelihood.
 */
public final class LogLikelihoodAnalysis {

    /**
     * Only static entry points; never instantiated.
     */
    private LogLikelihoodAnalysis() {
    }

    /**
     * Generally, the smaller the {@code LogLikelihoodAnalysisOptions.MaxEvidenceSubsetSize}, the quicker this method will execute.
     *
     * This method executes one query operation for every evidence subset, in addition to the two baseline queries.
     *
     * This method does not modify or clear the {@code Evidence} object passed to it.
     * @param network The {@code Network}.
     * @param evidence The {@code Evidence}. This must be attached to the same {@code Network} passed to this method.
     * @param evidenceToAnalyse One or more {@code Variable} in the evidence to analyze. The variables must be in the network being processed and have hard evidence set.
     * @param options The {@code LogLikelihoodAnalysisOptions} options.
     * @return A new {@code LogLikelihoodAnalysisOutput} object.
     */
    public static LogLikelihoodAnalysisOutput calculate(Network network, Evidence evidence, List<Variable> evidenceToAnalyse, LogLikelihoodAnalysisOptions options) throws InconsistentEvidenceException {
        // Collects every streamed subset result into one list; calculateStreamed holds nothing per
        // subset itself.
        final java.util.List<LogLikelihoodAnalysisOutputItem> items = new java.util.ArrayList<LogLikelihoodAnalysisOutputItem>();
        final LogLikelihoodAnalysisBaselineOutput baseline = calculateStreamed(network, evidence, evidenceToAnalyse, new LogLikelihoodAnalysisAction() {
            @Override
            public void execute(LogLikelihoodAnalysisOutputItem o) {
                items.add(o);
            }
        }, options);
        return new LogLikelihoodAnalysisOutput(items, baseline);
    }

    /**
     * After validation, runs two baseline queries, then one query per evidence subset, handing
     * each result to outputItem as it is produced. Returns the two baselines.
     */
    public static LogLikelihoodAnalysisBaselineOutput calculateStreamed(Network network, Evidence evidence, List<Variable> evidenceToAnalyse, final LogLikelihoodAnalysisAction outputItem, LogLikelihoodAnalysisOptions options) throws InconsistentEvidenceException {

        if (network == null) {
            throw new NullPointerException("network");
        }
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        // Reference comparison: the evidence must belong to this exact Network instance.
        if (evidence.getNetwork() != network) {
            throw new IllegalArgumentException("evidence does not refer to the same network");
        }
        if (evidenceToAnalyse == null) {
            throw new NullPointerException("evidenceToAnalyse");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }
        if (outputItem == null){
            throw new NullPointerException("outputItem");
        }
        // All variables are checked before any query runs, so a bad variable fails without partial
        // output.
        for (final Variable v : evidenceToAnalyse) {
            if (v.getNode().getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("Not supported for temporal evidence");
            }
            if (evidence.getEvidenceType(v) != EvidenceType.HARD) {
                throw new IllegalArgumentException("All evidence variables to be analyzed must have hard evidence");
            }
        }
        // The queries run on the engine's own evidence, which is why the caller's Evidence is
        // never set or cleared here.
        final com.selreto.inference.Inference inference = options.getFactory().createInferenceEngine(network);
        final com.selreto.inference.QueryOptions queryOptions = options.getFactory().createQueryOptions();
        final com.selreto.inference.QueryOutput queryOutput = options.getFactory().createQueryOutput();

        // Without this flag, the query output carries no log likelihood to report.
        queryOptions.setLogLikelihood(true);

        // When evidence that is not analyzed is dropped, only the analyzed variables are copied.
        // Every later query then excludes the other evidence too.
        if (options.getKeepEvidenceNotAnalyzed()) {
            inference.getEvidence().copy(evidence);
        } else {
            for (final com.selreto.Variable v : evidenceToAnalyse) {
                final com.selreto.inference.EvidenceTypes et = evidence.getEvidenceTypes(v);
                inference.getEvidence().set(v, evidence.get(v), null, et.getInterventionType());
            }
        }
        // First baseline: every analyzed variable set.
        inference.query(queryOptions, queryOutput);
        final double baselineAllAnalyzedEvidence = queryOutput.getLogLikelihood();

        // Baseline without any of the evidence being analyzed
        for (final com.selreto.Variable v : evidenceToAnalyse) {
            // Only analyzed variables are cleared; any kept non-analyzed evidence stays for all
            // remaining queries.
            inference.getEvidence().clear(v);
        }
        inference.query(queryOptions, queryOutput);
        final double baselineNoAnalyzedEvidence = queryOutput.getLogLikelihood();

        // Capped at n - 1 so the full set, already covered by the first baseline, is not queried
        // again. Example: 4 variables with a maximum of 10 gives 3.
        final int maxSubsetSize = Math.min(options.getMaxEvidenceSubsetSize(), evidenceToAnalyse.size() - 1);

        InformationStatistics.forEachCombination(evidenceToAnalyse.size(), maxSubsetSize, obj -> {
                final Set<Integer> subsetIndexes = new HashSet<Integer>();
                for (int i : obj){
                    subsetIndexes.add(i);
                }

                // Set or clear each analyzed variable according to the subset and the subset method
                for (int i = 0; i < evidenceToAnalyse.size(); i++) {
                    final com.selreto.Variable v = evidenceToAnalyse.get(i);
                    boolean include = subsetIndexes.contains(i);

                    // With EXCLUDE, the combination names the variables removed rather than those
                    // kept.
                    if (options.getSubsetMethod() == LogLikelihoodAnalysisSubsetMethod.EXCLUDE) {
                        include = !include;
                    }
                    // Every analyzed variable is set or cleared on each pass, so state from the
                    // previous subset cannot carry over.
                    if (include) {
                        final EvidenceTypes et = evidence.getEvidenceTypes(v);
                        inference.getEvidence().set(v, evidence.get(v), null, et.getInterventionType());
                    } else {
                        inference.getEvidence().clear(v);
                    }
                }
                try {
                    inference.query(queryOptions, queryOutput);
                } catch (InconsistentEvidenceException e) {
                    throw new RuntimeException(e);
                }
                final double ll = queryOutput.getLogLikelihood();

                // Flags follow the order of evidenceToAnalyse and apply the same EXCLUDE inversion
                // used when setting evidence.
                final List<Boolean> included = new ArrayList<Boolean>(evidenceToAnalyse.size());

                for (int i = 0; i < evidenceToAnalyse.size(); i++) {
                    boolean include = subsetIndexes.contains(i);
                    if (options.getSubsetMethod() == LogLikelihoodAnalysisSubsetMethod.EXCLUDE) {
                        include = !include;
                    }
                    included.add(include);
                }

                outputItem.execute(new LogLikelihoodAnalysisOutputItem(included, ll));
        });
        // Constructor order is the no-analyzed-evidence baseline first, then the all-analyzed
        // baseline.
        return new LogLikelihoodAnalysisBaselineOutput(baselineNoAnalyzedEvidence, baselineAllAnalyzedEvidence);
    }
}
