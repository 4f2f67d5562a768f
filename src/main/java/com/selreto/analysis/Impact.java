package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.State;
import com.selreto.StateContext;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Calculates the impact any observed evidence has on a query distribution.
 * This is otherwise known as a sensitivity {@link Analysis Analysis} or sensitivity to findings {@link Analysis Analysis}.
 * For all combinations of evidence the following distributions are returned:
 * - query without any evidence
 * - query without excluded evidence
 * - query with all evidence
 * The difference and ratio between all pairs of distributions is calculated,
 * as well as Kullback-Leibler divergence between all pairs of distributions.
 * The results are streamed for each evidence combination tested, so that large evidence sets can be analyzed
 * without the results using all memory.
 * @note By default all possible observations of the evidence variables are analyzed. Optionally, a subset of possible evidence observations can be analyzed.
 */
public final class Impact {

    private Impact() {
    }

    /**
     * Calculates the impact any observed evidence has on a query distribution.
     * This is otherwise known as a sensitivity {@link Analysis Analysis} or sensitivity to findings {@link Analysis Analysis}.
     * @param network The {@link Network Network} on which the calculation should be performed.
     * @param hypothesisVariable The query will be the probability distribution of this variable given evidence.
     * @param hypothesisState This is an optional parameter that enables the results to be returned for a specific table variable state, otherwise ratios and probability difference results will be null.
     * @param evidence An object containing the evidence to be used for the inference.
     * @param evidenceToAnalyse Any variables that have evidence and should be analyzed against.
     * @param options An object that controls calculation behaviour.
     * @return The output from the calculation.
     * @throws InconsistentEvidenceException Evidence is inconsistent, that is, impossible to achieve.
     */
    public static ImpactOutput calculate(Network network,
                                         Variable hypothesisVariable, State hypothesisState,
                                         Evidence evidence, List<Variable> evidenceToAnalyse,
                                         ImpactOptions options)
            throws InconsistentEvidenceException {

        if (hypothesisVariable == null)
            throw new NullPointerException("hypothesisVariable");

        if (hypothesisVariable.getValueType() == VariableValueType.FUNCTION)
            throw new UnsupportedOperationException("Function variables not currently supported.");

        VariableContext variableContext = new VariableContext(hypothesisVariable);

        // Continuous variables are queried as a CLGaussian, all others as a Table.
        boolean isContinuous = variableContext.getVariable().getValueType() == VariableValueType.CONTINUOUS;
        Distribution hypothesisQuery = isContinuous ? new CLGaussian(variableContext) : new Table(variableContext);

        // A single-state combination. It stays null when no state is given, which makes every
        // probability, ratio and difference in the output null.
        StateContext[] stateContexts = null;
        if (hypothesisState != null) {
            stateContexts = new StateContext[1];
            stateContexts[0] = new StateContext(hypothesisState, null);
        }

        return calculate(network, hypothesisQuery, stateContexts, evidence, evidenceToAnalyse, options);
    }

    /**
     * Calculates the impact any observed evidence has on a query distribution.
     * This is otherwise known as a sensitivity {@link Analysis Analysis} or sensitivity to findings {@link Analysis Analysis}.
     * @param network The {@link Network Network} on which the calculation should be performed.
     * @param hypothesisVariable The query will be the probability distribution of this variable given evidence.
     * @param evidence An object containing the evidence to be used for the inference.
     * @param evidenceToAnalyse Any variables that have evidence and should be analyzed against.
     * @param options An object that controls calculation behaviour.
     * @return The output from the calculation.
     * @throws InconsistentEvidenceException Evidence is inconsistent, that is, impossible to achieve.
     */
    public static ImpactOutput calculate(Network network, Variable hypothesisVariable,
                                         Evidence evidence, List<Variable> evidenceToAnalyse,
                                         ImpactOptions options)
            throws InconsistentEvidenceException {
        return calculate(network, hypothesisVariable, null, evidence, evidenceToAnalyse, options);
    }

    /**
     * Calculates the impact any observed evidence has on a query distribution.
     * This is otherwise known as a sensitivity {@link Analysis Analysis} or sensitivity to findings {@link Analysis Analysis}.
     * @param network The {@link Network Network} on which the calculation should be performed.
     * @param hypothesisQuery The query will be this probability distribution given evidence.
     * @param evidence An object containing the evidence to be used for inferences.
     * @param evidenceToAnalyse Any variables that have evidence and should be analyzed against.
     * @param options An object that controls calculation behavior.
     * @return The output from the calculation.
     * @throws InconsistentEvidenceException Evidence is inconsistent, that is, impossible to achieve.
     */
    public static ImpactOutput calculate(Network network, Distribution hypothesisQuery,
                                         Evidence evidence, List<Variable> evidenceToAnalyse,
                                         ImpactOptions options)
            throws InconsistentEvidenceException {
        return calculate(network, hypothesisQuery, null, evidence, evidenceToAnalyse, options);
    }

    /**
     * Calculates the impact any observed evidence has on a query distribution.
     * This is otherwise known as a sensitivity {@link Analysis Analysis} or sensitivity to findings {@link Analysis Analysis}.
     * @param network The {@link Network Network} on which the calculation should be performed.
     * @param hypothesisQuery The query will be this probability distribution given evidence.
     * @param hypothesisCombination This is an optional parameter that enables the results to be returned for a specific combination of table variable states, otherwise ratios and probability difference results will be null.
     * @param evidence An object containing the evidence to be used for inferences.
     * @param evidenceToAnalyse Any variables that have evidence and should be analyzed against.
     * @param options An object that controls calculation behavior.
     * @return The output from the calculation.
     * @throws InconsistentEvidenceException Evidence is inconsistent, that is, impossible to achieve.
     */
    public static ImpactOutput calculate(Network network,
                                         Distribution hypothesisQuery, StateContext[] hypothesisCombination,
                                         Evidence evidence, List<Variable> evidenceToAnalyse,
                                         ImpactOptions options)
            throws InconsistentEvidenceException {

        // Collects every streamed item into one list, so memory grows with the number of
        // combinations. calculateStreamed avoids holding them all.
        List<ImpactOutputItem> results = new ArrayList<>();
        ImpactHypothesisOutput hypothesis = calculateStreamed(network,
                hypothesisQuery, hypothesisCombination,
                evidence, evidenceToAnalyse,
                (item) -> results.add(item),
                options);
        return new ImpactOutput(results, hypothesis);
    }

    /**
     * Calculates the impact any observed evidence has on a query distribution.
     * This is otherwise known as a sensitivity {@link Analysis Analysis} or sensitivity to findings {@link Analysis Analysis}.
     * The results are streamed for each evidence combination tested, so that large evidence sets can be analyzed.
     * @param network The {@link Network Network} on which the calculation should be performed.
     * @param hypothesisQuery The query will be this probability distribution given evidence.
     * @param evidence An object containing the evidence to be used for inferences.
     * @param evidenceToAnalyse Any variables that have evidence and should be analyzed against.
     * @param outputItem A {@link ImpactAction ImpactAction} delegate that receives output as it is calculated.
     * @param options An object which controls calculation behavior.
     * @return The output from the calculation.
     * @throws InconsistentEvidenceException Evidence is inconsistent, that is, impossible to achieve.
     */
    public static ImpactHypothesisOutput calculateStreamed(Network network,
                                                           Distribution hypothesisQuery,
                                                           Evidence evidence, List<Variable> evidenceToAnalyse,
                                                           ImpactAction outputItem, ImpactOptions options)
            throws InconsistentEvidenceException {
        return calculateStreamed(network,
                hypothesisQuery,
                null,
                evidence, evidenceToAnalyse,
                outputItem, options);
    }

    /**
     * Calculates the impact any observed evidence has on a query distribution.
     * This is otherwise known as a sensitivity {@link Analysis Analysis} or sensitivity to findings {@link Analysis Analysis}.
     * The results are streamed for each evidence combination tested, so that large evidence sets can be analyzed.
     * @param network The {@link Network Network} on which the calculation should be performed.
     * @param hypothesisQuery The query will be this probability distribution given evidence.
     * @param hypothesisState This is an optional parameter that enables the results to be returned for a specific combination of table variable states, otherwise ratios and probability difference results will be null.
     * @param evidence An object containing the evidence to be used for inferences.
     * @param evidenceToAnalyse Any variables that have evidence and should be analyzed against.
     * @param outputItem A {@link ImpactAction ImpactAction} delegate that receives output as it is calculated.
     * @param options An object which controls calculation behavior.
     * @return The output from the calculation.
     * @throws InconsistentEvidenceException Evidence is inconsistent, that is, impossible to achieve.
     */
    public static ImpactHypothesisOutput calculateStreamed(Network network,
                                                           Distribution hypothesisQuery, StateContext[] hypothesisState,
                                                           Evidence evidence, List<Variable> evidenceToAnalyse,
                                                           ImpactAction outputItem,
                                                           ImpactOptions options)
            throws InconsistentEvidenceException {

        if (network == null)
            throw new NullPointerException("network");
        if (hypothesisQuery == null)
            throw new NullPointerException("hypothesisQuery");

        if (evidence == null)
            throw new NullPointerException("evidence");
        // Reference comparison: evidence built on an equal but separate network instance is
        // rejected.
        if (evidence.getNetwork() != network)
            throw new IllegalArgumentException("evidence does not refer to the same network");
        if (evidenceToAnalyse == null)
            throw new NullPointerException("evidenceToAnalyse");
        if (options == null)
            throw new NullPointerException("options");
        if (outputItem == null)
            throw new NullPointerException("outputItem");

        // Only non-temporal variables with hard evidence are accepted, since each one is switched
        // between its observed value and no evidence at all.
        for (Variable eav : evidenceToAnalyse) {
            if (eav.getNode().getTemporalType() != TemporalType.CONTEMPORAL)
                throw new UnsupportedOperationException("Not supported for temporal evidence");
            if (evidence.getEvidenceType(eav) != EvidenceType.HARD)
                throw new IllegalArgumentException("All evidence variables to be analyzed must have hard evidence");
        }

        // A fresh engine per call. Its evidence is changed repeatedly below, while the caller's
        // evidence object is only read.
        Inference inference = options.getFactory().createInferenceEngine(network);
        QueryOptions queryOptions = options.getFactory().createQueryOptions();
        QueryOutput queryOutput = options.getFactory().createQueryOutput();

        // When other evidence is kept, it stays fixed in every query below, so 'excluding' removes
        // only the analyzed variables. Otherwise only the analyzed variables are ever set.
        if (options.getKeepEvidenceNotAnalyzed()) {
            inference.getEvidence().copy(evidence);
        }
        else {
            // only set the evidence to be analyzed
            for (Variable eav : evidenceToAnalyse) {
                // preserve intervention/evidence type settings
                EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(eav);
                // The intervention type is carried over so each variable is applied the same way
                // it was observed.
                inference.getEvidence().set(eav, evidence.get(eav), null, evidenceTypes.getInterventionType());
            }
        }

        // Each stage queries its own copy, so the all-evidence, excluding and subset distributions
        // can be compared afterwards. hypothesisQuery itself is never added to the engine.
        final Distribution cloneAll = hypothesisQuery.copy();
        Double pAll = null;

        inference.getQueryDistributions().add(cloneAll);

        inference.query(queryOptions, queryOutput);

        if (hypothesisState != null) {
            pAll = cloneAll.getTable().get(hypothesisState);
        }

        // Removed so later queries do not overwrite cloneAll.
        inference.getQueryDistributions().clear();

        // Effectively final copies are needed for capture by the lambda below.
        final Double fpAll = pAll;

        // Query excluding all evidence to analyse

        final Distribution cloneExcluding = hypothesisQuery.copy();
        Double pExcluding = null;

        inference.getQueryDistributions().add(cloneExcluding);

        // clear all the evidence to analyse
        for (Variable eav : evidenceToAnalyse) {
            // Clearing only the analyzed variables leaves any retained other evidence in place.
            inference.getEvidence().clear(eav);
        }

        inference.query(queryOptions, queryOutput);

        if (hypothesisState != null) {
            pExcluding = cloneExcluding.getTable().get(hypothesisState);
        }

        inference.getQueryDistributions().clear();

        final Double fpExcluding = pExcluding;

        // Query and output for each combination
        {
            final Distribution cloneSubset = hypothesisQuery.copy();

            inference.getQueryDistributions().add(cloneSubset);

            // The subset size is capped by the configured maximum and by one less than the number
            // of analyzed variables. cloneSubset is refilled by every query, so each item's values
            // are read before the next combination runs.
            InformationStatistics.forEachCombination(evidenceToAnalyse.size(),
                    Math.min(options.getMaxEvidenceSubsetSize(), evidenceToAnalyse.size() - 1),
                    flatIndices -> {
                        Set<Integer> indices = new HashSet<>();
                        for (int index : flatIndices) {
                            indices.add(index);
                        }

                        for (int i = 0; i < evidenceToAnalyse.size(); i++) {
                            Variable eav = evidenceToAnalyse.get(i);
                            boolean includeFlag = indices.contains(i);

                            // With EXCLUDE, the chosen indices are the variables removed and all
                            // others are kept.
                            if (options.getSubsetMethod() == ImpactSubsetMethod.EXCLUDE)
                                includeFlag = !includeFlag;

                            // Every analyzed variable is set or cleared on each pass, because the
                            // engine keeps evidence from the previous combination.
                            if (includeFlag) {
                                // preserve intervention/evidence type settings
                                EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(eav);

                                inference.getEvidence().set(eav, evidence.get(eav), null, evidenceTypes.getInterventionType());
                            } else {
                                // ensure evidence cleared
                                inference.getEvidence().clear(eav);
                            }
                        }

                        // The callback cannot throw the checked exception. Inconsistent evidence
                        // here therefore surfaces as a wrapping RuntimeException, unlike in the
                        // two earlier queries.
                        try {
                            inference.query(queryOptions, queryOutput);
                        } catch (InconsistentEvidenceException e) {
                            throw new RuntimeException(e);
                        }

                        Double pSubset = null;
                        if (hypothesisState != null) {
                            pSubset = cloneSubset.getTable().get(hypothesisState);
                        }

                        Double diffExcluding = null;
                        Double ratioExcluding = null;

                        // Guarded against division by zero. fpExcluding is non-null whenever
                        // hypothesisState is. Example: excluding 0.2 and subset 0.5 give ratio 2.5
                        // and difference 0.3.
                        if (hypothesisState != null && fpExcluding > 0) {
                            ratioExcluding = pSubset / fpExcluding;
                            diffExcluding = pSubset - fpExcluding;
                        }

                        Double diffAll = null;
                        Double ratioAll = null;

                        // The direction is reversed here: all-evidence relative to subset.
                        // Example: all 0.8 and subset 0.5 give ratio 1.6 and difference 0.3. A
                        // subset of 0 leaves the ratio null but still sets the difference.
                        if (hypothesisState != null) {
                            if (pSubset > 0) {
                                ratioAll = fpAll / pSubset;
                            }

                            diffAll = fpAll - pSubset;
                        }

                        // Divergences are computed even without a hypothesis state. Arguments run
                        // excluding-to-subset and subset-to-all. Divergence is asymmetric, so
                        // swapping them changes the values.
                        Double divergenceExcluding = InformationStatistics.kullbackLeibler(cloneExcluding, cloneSubset, false);

                        Double divergenceAll = InformationStatistics.kullbackLeibler(cloneSubset, cloneAll, false);

                        // Flags follow evidenceToAnalyse order and are true where that variable's
                        // evidence was set for this combination.
                        List<Boolean> subsetOfEvidenceToAnalyse = new ArrayList<>(evidenceToAnalyse.size());
                        for (int i = 0; i < evidenceToAnalyse.size(); i++) {
                            boolean includeFlag = indices.contains(i);

                            if (options.getSubsetMethod() == ImpactSubsetMethod.EXCLUDE)
                                includeFlag = !includeFlag;

                            subsetOfEvidenceToAnalyse.add(includeFlag);
                        }

                        outputItem.execute(new ImpactOutputItem(subsetOfEvidenceToAnalyse,
                                pSubset, diffExcluding, diffAll,
                                ratioExcluding, ratioAll, divergenceExcluding, divergenceAll));
                    });
        }

        // Both values are null when no hypothesis state was given.
        return new ImpactHypothesisOutput(fpExcluding, fpAll);
    }
}
