/*
 * Mutable option set for a loopy belief query, pairing each QueryOptions property with a private
 * field, plus a Tolerance setting of its own. Every setter returns early when the new value equals
 * the stored one, comparing enums, booleans and the cancellation by identity and the nullable
 * Integer and factory with equals. The constructor sets the defaults: a fresh DefaultCancellation,
 * SUM propagation, tolerance 0.001, a total causal effect and a new LoopyBeliefInferenceFactory,
 * while terminal time stays null and both boolean flags stay false. Only the tolerance setter
 * validates, so callers can set the other properties to any value, including null.
 */
package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

public final class LoopyBeliefQueryOptions implements QueryOptions {

	/**
	 * Gets the tolerance.
	 *
	 * @return The tolerance.
	 */
	public final double getTolerance() {
		return _Tolerance;
	}

	/**
	 * Sets the tolerance. Negative values are rejected.
	 *
	 * @param value The tolerance.
	 */
	public final void setTolerance(final double value) {
		if (_Tolerance == value) {
			return;
		}

		// Only negatives are refused, so zero is a legal tolerance; the equality test above runs
		// first, so setting the current value again never throws.
		if (value < 0.0d) {
			throw new IllegalArgumentException("Value cannot be negative.");
		}

		_Tolerance = value;
	}
	private double _Tolerance;

	@Override
	public final CausalEffectKind getCausalEffectKind() {
		return _CausalEffectKind;
	}

	@Override
	public final void setCausalEffectKind(final CausalEffectKind value) {
		if (_CausalEffectKind == value) {
			return;
		}

		_CausalEffectKind = value;
	}
	private CausalEffectKind _CausalEffectKind;

	@Override
	public final InferenceFactory getCausalInferenceFactory() {
		return _CausalInferenceFactory;
	}

	@Override
	public final void setCausalInferenceFactory(final InferenceFactory value) {
		// Null-aware comparison: two nulls count as equal, and a non-null stored factory decides
		// equality through its equals method, so a null argument over a non-null field is still
		// stored.
		if (_CausalInferenceFactory == null) {
			if (value == null) {
				return;
			}
		} else {
			if (_CausalInferenceFactory.equals(value)) {
				return;
			}
		}

		_CausalInferenceFactory = value;
	}
	private InferenceFactory _CausalInferenceFactory;

	@Override
	public final Integer getTerminalTime() {
		return _TerminalTime;
	}

	@Override
	public final void setTerminalTime(final Integer value) {
		// Same null-aware test as for the causal factory; passing null clears the terminal time,
		// which is also its state after construction.
		if (_TerminalTime == null) {
			if (value == null) {
				return;
			}
		} else {
			if (_TerminalTime.equals(value)) {
				return;
			}
		}

		_TerminalTime = value;
	}
	private Integer _TerminalTime;

	@Override
	public final PropagationMethod getPropagation() {
		return _Propagation;
	}

	@Override
	public final void setPropagation(final PropagationMethod value) {
		if (_Propagation == value) {
			return;
		}

		_Propagation = value;
	}
	private PropagationMethod _Propagation;

	@Override
	public final DecisionAlgorithm getDecisionAlgorithm() {
		return _DecisionAlgorithm;
	}

	@Override
	public final void setDecisionAlgorithm(final DecisionAlgorithm value) {
		if (_DecisionAlgorithm == value) {
			return;
		}

		_DecisionAlgorithm = value;
	}
	private DecisionAlgorithm _DecisionAlgorithm;

	@Override
	public final Cancellation getCancellation() {
		return _Cancellation;
	}

	@Override
	public final void setCancellation(final Cancellation value) {
		if (_Cancellation == value) {
			return;
		}

		_Cancellation = value;
	}
	private Cancellation _Cancellation;

	@Override
	public final boolean getLogLikelihood() {
		return _LogLikelihood;
	}

	@Override
	public final void setLogLikelihood(final boolean value) {
		if (_LogLikelihood == value) {
			return;
		}

		_LogLikelihood = value;
	}
	private boolean _LogLikelihood;

	@Override
	public final boolean getConflict() {
		return _Conflict;
	}

	@Override
	public final void setConflict(final boolean value) {
		if (_Conflict == value) {
			return;
		}

		_Conflict = value;
	}
	private boolean _Conflict;

	@Override
	public final QueryEvidenceMode getQueryEvidenceMode() {
		return _QueryEvidenceMode;
	}

	@Override
	public final void setQueryEvidenceMode(final QueryEvidenceMode value) {
		if (_QueryEvidenceMode == value) {
			return;
		}

		_QueryEvidenceMode = value;
	}
	private QueryEvidenceMode _QueryEvidenceMode;

	@Override
	public final InconsistentEvidenceMode getInconsistentEvidenceMode() {
		return _InconsistentEvidenceMode;
	}

	@Override
	public final void setInconsistentEvidenceMode(final InconsistentEvidenceMode value) {
		if (_InconsistentEvidenceMode == value) {
			return;
		}

		_InconsistentEvidenceMode = value;
	}
	private InconsistentEvidenceMode _InconsistentEvidenceMode;

	private double _MinimumValue;

	public LoopyBeliefQueryOptions() {
		_Cancellation = new DefaultCancellation();
		_QueryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;
		_Propagation = PropagationMethod.SUM;
		_DecisionAlgorithm = DecisionAlgorithm.DEFAULT;
		_InconsistentEvidenceMode = InconsistentEvidenceMode.QUERY_OPTIMIZED;
		_Tolerance = 0.001d;
		_MinimumValue = 0.0d;
		_CausalEffectKind = CausalEffectKind.TOTAL;
		// Each options object gets its own new factory, so replacing it through
		// setCausalInferenceFactory on one instance leaves the others untouched.
		_CausalInferenceFactory = new LoopyBeliefInferenceFactory();
	}

}
