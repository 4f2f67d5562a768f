/*
 * Holds mutable query settings with defaults: a relevance-tree factory, total causal effect, SUM
 * propagation, default decision algorithm, a fresh cancellation, log-likelihood and conflict off,
 * query evidence retained, and query-optimized handling of inconsistent evidence. These defaults
 * all pass the option checks in CausalInferenceBase.query. Every setter except the factory one
 * returns early when the value is unchanged. Only the factory setter rejects null and calls
 * raisePropertyChanged.
 */
package com.selreto.causal;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;
import com.selreto.inference.CausalEffectKind;
import com.selreto.inference.DecisionAlgorithm;
import com.selreto.inference.InconsistentEvidenceMode;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryEvidenceMode;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.RelevanceTreeInferenceFactory;

public class CausalQueryOptionsBase implements QueryOptions {

    /**
     * {@inheritDoc}
     */	
	@Override
	public InferenceFactory getCausalInferenceFactory() {
		return causalInferenceFactory;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCausalInferenceFactory(InferenceFactory value) {
		// Null is rejected with IllegalArgumentException rather than NullPointerException; there
		// is no unchanged check, so setting the same factory again still raises the property
		// change.
		if (value == null)
		{
			throw new IllegalArgumentException("value");
		}
		causalInferenceFactory = value;
		raisePropertyChanged("CausalInferenceFactory");
	}
	
	/**
	 * Each options object gets its own factory instance.
	 */
	private InferenceFactory causalInferenceFactory = new RelevanceTreeInferenceFactory();
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CausalEffectKind getCausalEffectKind() {
		return causalEffectKind;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCausalEffectKind(CausalEffectKind value) {
		// Enum values are singletons, so == is a full equality test; null is accepted.
		if (causalEffectKind == value)
		{
			return;
		}

		causalEffectKind = value;
	}

	private CausalEffectKind causalEffectKind = CausalEffectKind.TOTAL;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getTerminalTime() {
		return terminalTime;
	}
	
	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void setTerminalTime(Integer value) {
		// Compares with equals rather than == because Integer values outside the small cached
		// range are distinct objects; for example, an existing 1000 and a new 1000 are equal and
		// return early. Null to null returns early; a null value while a time is set falls through
		// to equals, which is false, so null is stored.
		if (terminalTime == null) {
			if (value == null) {
				return; // no change
			}
			
		} else {
		
			if (terminalTime.equals(value)) {
				return; // no change
			}
		}
		
		terminalTime = value;		
	}

	private Integer terminalTime;	

	
    /**
     * {@inheritDoc}
     */
	@Override
	public PropagationMethod getPropagation()
	{
		return this.propagation;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPropagation(PropagationMethod value)
	{
		if (this.propagation == value)
		{
			return;
		}

		this.propagation = value;
	}

	/**
	 * SUM is the only propagation CausalInferenceBase.query accepts.
	 */
	private PropagationMethod propagation = PropagationMethod.SUM;
	
    /**
     * {@inheritDoc}
     */	
	@Override
	public DecisionAlgorithm getDecisionAlgorithm()
	{
		return this.decisionAlgorithm;
	}	
	
	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void setDecisionAlgorithm(DecisionAlgorithm value)
	{
		if (this.decisionAlgorithm == value)
		{
			return;
		}

		this.decisionAlgorithm = value;
	}
	
	private DecisionAlgorithm decisionAlgorithm = DecisionAlgorithm.DEFAULT;

    /**
     * {@inheritDoc}
     */	
	@Override
	public Cancellation getCancellation()
	{
		return cancellation;
	}
	
	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void setCancellation(Cancellation value)
	{
		// Reference comparison; null is accepted and stored.
		if (cancellation == value)
		{
			return;
		}

		cancellation = value;
	}

	private Cancellation cancellation = new DefaultCancellation();
	
    /**
     * {@inheritDoc}
     */	
	@Override
	public boolean getLogLikelihood()
	{
		return logLikelihood;
	}
	
	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void setLogLikelihood(boolean value)
	{
		if (logLikelihood == value)
		{
			return;
		}

		logLikelihood = value;
	}

	private boolean logLikelihood;
	/**
	 * {@inheritDoc}
	 */	
	@Override
	public boolean getConflict()
	{
		return conflict;
	}
	
	/**
	 * {@inheritDoc}
	 */	

	@Override
	public void setConflict(boolean value)
	{
		if (conflict == value)
		{
			return;
		}

		conflict = value;
	}

	private boolean conflict;
	/**
	 * {@inheritDoc}
	 */	
	@Override
	public QueryEvidenceMode getQueryEvidenceMode()
	{
		return queryEvidenceMode;
	}
	
	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void setQueryEvidenceMode(QueryEvidenceMode value)
	{
		if (queryEvidenceMode == value)
		{
			return;
		}

		queryEvidenceMode = value;
	}

	/**
	 * Retaining query evidence is the only mode CausalInferenceBase.query accepts.
	 */
	private QueryEvidenceMode queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;

	/**
	 * {@inheritDoc}
	 */	
	@Override
	public InconsistentEvidenceMode getInconsistentEvidenceMode()
	{
		return inconsistentEvidenceMode;
	}
	
	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void setInconsistentEvidenceMode(InconsistentEvidenceMode value)
	{
		if (inconsistentEvidenceMode == value)
		{
			return;
		}

		inconsistentEvidenceMode = value;
	}
		
	private InconsistentEvidenceMode inconsistentEvidenceMode = InconsistentEvidenceMode.QUERY_OPTIMIZED;

	/**
	 * Empty hook, called only by setCausalInferenceFactory; subclasses can override it to publish
	 * the change.
	 */
	protected void raisePropertyChanged(String propertyName) {
	}	
	
}
