/*
 * Holds the settings for one weighted-sampling query: seed, sample count, terminal time,
 * log-likelihood and conflict flags, cancellation, evidence modes, propagation method and causal
 * settings. Every setter returns without writing when the new value equals the current one. For
 * the `Integer` fields and the factory, this equality is tested with `equals` and is null-aware,
 * so two nulls count as equal. The engine reads the seed and sample count only through this
 * concrete type.
 */
package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

public final class LikelihoodSamplingQueryOptions implements QueryOptions, QuerySamplingOptions {

	/**
	 * Null makes the engine pick a random seed and report it through the sampling output.
	 */
	private Integer seed;
	/**
	 * Default of 10000; null makes the engine use its own 10000, and zero or less is rejected at
	 * query time.
	 */
	private Integer sampleCount = 10000;
	private boolean logLikelihood;
	/**
	 * The sampling engine rejects a query with this set to true.
	 */
	private boolean conflict;
	/**
	 * Null sets no forced horizon; otherwise the engine combines it with the evidence and
	 * distribution times.
	 */
	private Integer terminalTime;
	private Cancellation cancellation = new DefaultCancellation();
	private QueryEvidenceMode queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;
	/**
	 * SUM is the only value the sampling engine accepts.
	 */
	private PropagationMethod propagation = PropagationMethod.SUM;
	private DecisionAlgorithm decisionAlgorithm = DecisionAlgorithm.DEFAULT;
	private InconsistentEvidenceMode inconsistentEvidenceMode = InconsistentEvidenceMode.QUERY_OPTIMIZED;
	private CausalEffectKind causalEffectKind = CausalEffectKind.TOTAL;
	/**
	 * Causal queries default to another engine of this same sampling kind.
	 */
	private InferenceFactory causalInferenceFactory = new LikelihoodSamplingInferenceFactory();

	@Override
	public final CausalEffectKind getCausalEffectKind() {
		return this.causalEffectKind;
	}

	@Override
	public final void setCausalEffectKind(CausalEffectKind value) {
		if (this.causalEffectKind == value) {
			return;
		}
		this.causalEffectKind = value;
	}

	@Override
	public final InferenceFactory getCausalInferenceFactory() {
		return this.causalInferenceFactory;
	}

	@Override
	public final void setCausalInferenceFactory(InferenceFactory value) {
		// With a null current value, only a non-null value is stored; otherwise `equals` decides,
		// which also stores a null given over a non-null value.
		if (this.causalInferenceFactory == null) {
			if (value == null) {
				return;
			}
		} else if (this.causalInferenceFactory.equals(value)) {
			return;
		}
		this.causalInferenceFactory = value;
	}

	@Override
	public final Integer getSampleCount() {
		return this.sampleCount;
	}

	@Override
	public final void setSampleCount(Integer value) {
		if (this.sampleCount == null) {
			if (value == null) {
				return;
			}
		} else if (this.sampleCount.equals(value)) {
			return;
		}
		this.sampleCount = value;
	}

	public final Integer getSeed() {
		return seed;
	}

	public final void setSeed(Integer value) {
		if (this.seed == null) {
			if (value == null) {
				return;
			}
		} else if (this.seed.equals(value)) {
			return;
		}
		this.seed = value;
	}

	@Override
	public final Integer getTerminalTime() {
		return this.terminalTime;
	}

	@Override
	public final void setTerminalTime(Integer value) {
		if (this.terminalTime == null) {
			if (value == null) {
				return;
			}
		} else if (this.terminalTime.equals(value)) {
			return;
		}
		this.terminalTime = value;
	}

	@Override
	public final PropagationMethod getPropagation() {
		return this.propagation;
	}

	@Override
	public final void setPropagation(PropagationMethod value) {
		if (this.propagation == value) {
			return;
		}
		this.propagation = value;
	}

	@Override
	public final DecisionAlgorithm getDecisionAlgorithm() {
		return this.decisionAlgorithm;
	}

	@Override
	public final void setDecisionAlgorithm(DecisionAlgorithm value) {
		if (this.decisionAlgorithm == value) {
			return;
		}
		this.decisionAlgorithm = value;
	}

	@Override
	public final Cancellation getCancellation() {
		return this.cancellation;
	}

	@Override
	public final void setCancellation(Cancellation value) {
		if (this.cancellation == value) {
			return;
		}
		this.cancellation = value;
	}

	@Override
	public final boolean getLogLikelihood() {
		return this.logLikelihood;
	}

	@Override
	public final void setLogLikelihood(boolean value) {
		if (this.logLikelihood == value) {
			return;
		}
		this.logLikelihood = value;
	}

	@Override
	public final boolean getConflict() {
		return this.conflict;
	}

	@Override
	public final void setConflict(boolean value) {
		if (this.conflict == value) {
			return;
		}
		this.conflict = value;
	}

	@Override
	public final QueryEvidenceMode getQueryEvidenceMode() {
		return this.queryEvidenceMode;
	}

	@Override
	public final void setQueryEvidenceMode(QueryEvidenceMode value) {
		if (this.queryEvidenceMode == value) {
			return;
		}
		this.queryEvidenceMode = value;
	}

	@Override
	public final InconsistentEvidenceMode getInconsistentEvidenceMode() {
		return this.inconsistentEvidenceMode;
	}

	@Override
	public final void setInconsistentEvidenceMode(InconsistentEvidenceMode value) {
		if (this.inconsistentEvidenceMode == value) {
			return;
		}
		this.inconsistentEvidenceMode = value;
	}
}
