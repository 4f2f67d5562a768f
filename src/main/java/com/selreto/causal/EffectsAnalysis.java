package com.selreto.causal;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Interval;
import com.selreto.Network;
import com.selreto.State;
import com.selreto.StateValueType;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.inference.CausalEffectKind;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.InterventionType;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryFunctionOutput;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;
import com.selreto.statistics.IntervalStatistics;

import java.util.ArrayList;
import java.util.List;

/**
* Used to conduct effects analyses (sometimes called sensitivity analysis).
*/
public final class EffectsAnalysis {

    private EffectsAnalysis() {
    }


     /**
     * Produces an output from which you can view the effects of possible 
     * interventions/actions on an outcome targeted for minimization or maximization.
     * 
     * @param treatment A variable kind representing a possible action. The variable may be discrete or continuous.
     * @param outcome A variable kind representing the outcome that we wish to minimize or maximize. The variable may be discrete or continuous. 
     * @param effect The kind of causal effects to calculate. In most cases will be the total effect. Note that calculation of direct effects is not supported by many algorithms, and may be computationally expensive.
     * @param fixedEvidence Used to set evidence for variables that are already fixed.
     * @param factory A factory to be used to perform the inference/query.
     * @param options Additional options. 
     * @return output from which you can view the effects of possible interventions/actions on an outcome targeted for minimization or maximization.
     * @throws InconsistentEvidenceException The evidence could not be set.
     */
    public static EffectsAnalysisOutput calculate(Variable treatment, Variable outcome, CausalEffectKind effect, Evidence fixedEvidence, InferenceFactory factory, EffectsAnalysisOptions options) throws InconsistentEvidenceException {

		// All arguments are checked before an inference engine is created.
		if (outcome == null) {
			throw new NullPointerException("outcome");
		}

		if (treatment == null) {
			throw new NullPointerException("treatment");
		}

		if (factory == null) {
			throw new NullPointerException("factory");
		}
		
		if (options == null) {
			throw new NullPointerException("options");
		}

		if (outcome.getNode() == null) {
			throw new IllegalArgumentException("Outcome [" + outcome.getName() + "] does not belong to a node.");
		}

		if (outcome.getNode().getNetwork() == null) {
			throw new IllegalArgumentException("Outcome [" + outcome.getName() + "] does not belong to a network.");
		}

		if (treatment.getNode() == null) {
			throw new IllegalArgumentException("Treatment [" + treatment.getName() + "] does not belong to a node.");
		}

		if (treatment.getNode().getTemporalType() != TemporalType.CONTEMPORAL) {
			throw new UnsupportedOperationException("Temporal effects analysis not currently supported.");
		}

		if (outcome.getNode().getTemporalType() != TemporalType.CONTEMPORAL) {
			throw new UnsupportedOperationException("Temporal effects analysis not currently supported.");
		}

		// Only probability and function outcomes pass. Utility, decision and any other kind throw.
		switch (outcome.getKind()) {
			case PROBABILITY:
				break;
			case UTILITY:
				throw new UnsupportedOperationException("Outcome kind [" + outcome.getKind() + "] not supported.");
			case DECISION:
				throw new UnsupportedOperationException("Outcome kind [" + outcome.getKind() + "] not supported.");
			case FUNCTION:
				break;
				
			default:
				throw new UnsupportedOperationException("Outcome kind [" + outcome.getKind() + "] not supported.");
		}

		if (treatment.getKind() != VariableKind.PROBABILITY) {
			throw new UnsupportedOperationException("Treatment kind [" + treatment.getKind() + "] not currently supported.");
		}

		// A discrete treatment is stepped through its states, and treatmentValues must then be
		// null. A continuous treatment is stepped through a non-empty treatmentValues list.
		switch (treatment.getValueType()) {
			case DISCRETE:
				if (options.getTreatmentValues() != null) {
					throw new IllegalArgumentException("[options.TreatmentValues] cannot be set for discrete treatments.");
				}
				break;

			case CONTINUOUS:
				if (options.getTreatmentValues() == null) {
					throw new IllegalArgumentException("To analyse the effect of a continuous treatment, [options.TreatmentValues] must be provided.");
				}
				if (options.getTreatmentValues().size() == 0) {
					throw new IllegalArgumentException("To analyse the effect of a continuous treatment, [options.TreatmentValues] must have at least one value.");
				}
				break;

			case FUNCTION:
				throw new UnsupportedOperationException("Not supported for treatments that are functions (outcomes/targets can be functions).");

			default:
				throw new UnsupportedOperationException();
		}

		// The network is always taken from the outcome's node.
		Network network = outcome.getNode().getNetwork();
		// Null fixed evidence is replaced by empty evidence on the outcome's network.
		if (fixedEvidence == null) {
			fixedEvidence = new DefaultEvidence(network);
		}

		// Neither variable may carry evidence. The treatment gets a do intervention on each step,
		// and the outcome is what gets queried.
		if (fixedEvidence.getEvidenceType(outcome) != EvidenceType.NONE) {
			throw new IllegalArgumentException("The outcome [" + outcome.getName() + "] cannot have evidence set.");
		}

		if (fixedEvidence.getEvidenceType(treatment) != EvidenceType.NONE) {
			throw new IllegalArgumentException("The treatment [" + treatment.getName() + "] cannot have evidence set.");
		}

		Inference inference = factory.createInferenceEngine(network);

		QueryOptions queryOptions = factory.createQueryOptions();
		QueryOutput queryOutput = factory.createQueryOutput();

		// Clone / copy any query distributions requested by the user.
		for (QueryDistribution qd : options.getQueryDistributions()) {
			inference.getQueryDistributions().add(qd.copy());
		}
		
		// Clone / copy any query functions requested by the user.
		for (QueryFunctionOutput qf : options.getQueryFunctions()) {
			inference.getQueryFunctions().add(qf.copy());
		}

		// Some engines reject some effect kinds at query time. DisjunctiveCauseInference, for
		// example, throws for DIRECT.
		queryOptions.setCausalEffectKind(effect);

		// The fixed evidence is copied once. Each step then overwrites only the treatment's
		// evidence with its next do value.
		inference.getEvidence().copy(fixedEvidence);
		Distribution distribution = null;
		QueryFunctionOutput function = null;

		switch (outcome.getValueType()) {
			case DISCRETE:
				// A single outcome distribution or function is registered and reused for every
				// step. Each item therefore stores a copy, because the next query overwrites the
				// shared one.
				distribution = new Table(outcome);
				inference.getQueryDistributions().add(distribution);
				break;

			case CONTINUOUS:
				distribution = new CLGaussian(outcome);
				inference.getQueryDistributions().add(distribution);
				break;
				
			case FUNCTION:
				function = new QueryFunctionOutput(outcome);
				inference.getQueryFunctions().add(function);
				break;
			default:
				throw new UnsupportedOperationException();
		}

		List<EffectsAnalysisOutputItem> output = new ArrayList<EffectsAnalysisOutputItem>();

		int count;
		switch (treatment.getValueType()) {
			case DISCRETE:
				count = treatment.getStates().size();
				break;

			case CONTINUOUS:
				count = options.getTreatmentValues().size();
				break;

			case FUNCTION:
				throw new UnsupportedOperationException();

			default:
				throw new UnsupportedOperationException();
		}

		// This runs one query per treatment state or value, in order. For example, 3 states give 3
		// queries and 3 output items in the same order.
		for (int i = 0; i < count; i++) {

			switch (treatment.getValueType()) {
				case DISCRETE:
					inference.getEvidence().setState(treatment.getStates().get(i), null, InterventionType.DO);
					break;

				case CONTINUOUS:
					inference.getEvidence().set(treatment, options.getTreatmentValues().get(i), null, InterventionType.DO);
					break;

				case FUNCTION:
					throw new UnsupportedOperationException();

				default:
					throw new UnsupportedOperationException();
			}

			inference.query(queryOptions, queryOutput);

			State state;
			Object stateValue;

			switch (treatment.getValueType()) {
				case DISCRETE:
					state = treatment.getStates().get(i);
					stateValue = state.getValue();
					break;

				case CONTINUOUS:
					// A continuous treatment takes its state at index 0, and the actual value is
					// carried in stateValue.
					state = treatment.getStates().get(0);
					stateValue = options.getTreatmentValues().get(i);
					break;

				case FUNCTION:
					throw new UnsupportedOperationException();

				default:
					throw new UnsupportedOperationException();
			}


			switch (outcome.getValueType()) {
				case DISCRETE:
					Double mean = null;
					Double variance = null;
					// Mean and variance are not calculated when an interval has an infinite bound.
					if (outcome.getStateValueType() == StateValueType.DOUBLE_INTERVAL && !hasInfiniteBound(outcome)) {
						IntervalStatistics statistics = IntervalStatistics.calculate(distribution.getTable());
						mean = statistics.getMean();
						variance = statistics.getVariance();
					}
					output.add(new EffectsAnalysisOutputItem(distribution.copy(), null, treatment, state, stateValue, mean, variance));
					break;

				case CONTINUOUS:
					CLGaussian gaussian = (CLGaussian) distribution;
					// The outcome's mean and variance are read from the queried CLGaussian.
					double m = gaussian.getMean(outcome);
					double v = gaussian.getVariance(outcome);

					output.add(new EffectsAnalysisOutputItem(distribution.copy(), null, treatment, state, stateValue, m, v));
					break;
					
				case FUNCTION:
					output.add(new EffectsAnalysisOutputItem(null, function.copy(), treatment, state, stateValue, null, null));
					break;

				default:
					throw new UnsupportedOperationException();
			}
		}

		return new EffectsAnalysisOutput(outcome, treatment, output);
	}

	/**
	 * Every state value is cast to Interval, so this is called only for DOUBLE_INTERVAL outcomes.
	 * For example, an interval with an infinite maximum returns true.
	 */
	private static boolean hasInfiniteBound(Variable variable) {
		for (State state : variable.getStates()) {
			Interval interval = (Interval)state.getValue();
			
			if (Double.isInfinite((Double) interval.getMinimum())) {
				return true;
			}

			if (Double.isInfinite((Double) interval.getMaximum())) {
				return true;
			}
		}
		return false;
	}

}
