/*
 * Contract for query settings, each exposed as a getter and setter pair: the log-likelihood and
 * conflict flags, propagation method, decision algorithm, evidence-handling modes, cancellation,
 * an optional terminal time, and the kind and factory used for causal effects.
 * LoopyBeliefQueryOptions is one implementation.
 */
package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.PropagationMethod;

/**
 * Options that control a query.
 */
public interface QueryOptions {

	boolean getLogLikelihood();

	void setLogLikelihood(final boolean value);

	PropagationMethod getPropagation();
	void setPropagation(final PropagationMethod value);

	DecisionAlgorithm getDecisionAlgorithm();
	void setDecisionAlgorithm(final DecisionAlgorithm value);

	boolean getConflict();
	void setConflict(final boolean value);

	QueryEvidenceMode getQueryEvidenceMode();
	void setQueryEvidenceMode(final QueryEvidenceMode value);

	InconsistentEvidenceMode getInconsistentEvidenceMode();
	void setInconsistentEvidenceMode(final InconsistentEvidenceMode value);

	Cancellation getCancellation();
	void setCancellation(final Cancellation value);

	/**
	 * Boxed, so null is a possible value; LoopyBeliefQueryOptions starts with null here.
	 */
	Integer getTerminalTime();
	void setTerminalTime(final Integer value);

	// causal
	CausalEffectKind getCausalEffectKind();
	void setCausalEffectKind(final CausalEffectKind value);

	InferenceFactory getCausalInferenceFactory();
	void setCausalInferenceFactory(final InferenceFactory value);

}
