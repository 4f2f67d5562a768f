/*
 * Stores log-likelihood and conflict results as nullable Double fields, and reset clears both to
 * null so each query starts with no value.
 */
package com.selreto.causal;

/**
 * A class that implements {@link CausalQueryOutput} using simple properties.
 */
public abstract class CausalQueryOutputBase implements CausalQueryOutput {

	@Override
	public Double getLogLikelihood()
	{
		return logLikelihood;
	}
	
	@Override
	public void setLogLikelihood(Double value)
	{
		this.logLikelihood = value;
	}
	
	private Double logLikelihood;
	
	@Override
	public Double getConflict()
	{
		return conflict;
	}
	
	@Override
	public void setConflict(Double value)
	{
		conflict = value;
	}
	
	private Double conflict;

	@Override
	public void reset()
	{
		logLikelihood = null;
		conflict = null;
	}
}
