package com.selreto.causal;

import com.selreto.Distribution;
import com.selreto.State;
import com.selreto.Variable;
import com.selreto.inference.QueryFunctionOutput;

/**
 * Per item output for a treatment effects analysis.
 */
public final class EffectsAnalysisOutputItem
{
	/**
	 * Fields are set only in the constructor and have no setters, so an item never changes once
	 * built; the referenced objects are stored as passed, not copied.
	 */
	private Distribution outcomeDistribution;
	private QueryFunctionOutput outcomeFunctionOutput;
	/**
	 * Treatment state and treatment value are optional, so either may be null.
	 */
	private State treatmentState;
	private Variable treatmentVariable;
	private Object treatmentValue;
	/**
	 * The mean and variance are boxed Double values and may be null, so callers must check before
	 * unboxing.
	 */
	private Double outcomeMean;
    private Double outcomeVariance;

    /**
     * Internal constructor
     * @param outcomeDistribution Outcome distribution
     * @param outcomeFunctionOutput Outcome query function output value
     * @param treatmentVariable Treatment variable
     * @param treatmentState Treatment state
     * @param treatmentValue Treatment value
	 * @param outcomeMean Distribution mean
	 * @param outcomeVariance Distribution variance
     */
    EffectsAnalysisOutputItem(Distribution outcomeDistribution,
        QueryFunctionOutput outcomeFunctionOutput,
        Variable treatmentVariable,
        State treatmentState,
        Object treatmentValue,
		Double outcomeMean,
		Double outcomeVariance)
    {
        this.outcomeDistribution = outcomeDistribution;
        this.outcomeFunctionOutput = outcomeFunctionOutput;
        this.treatmentVariable = treatmentVariable;
        this.treatmentState = treatmentState;
        this.treatmentValue = treatmentValue;
		this.outcomeMean = outcomeMean;
        this.outcomeVariance = outcomeVariance;
	}

	/**
	 * Get the outcome distribution
	 */
	public final Distribution getOutcomeDistribution()
	{
		return outcomeDistribution;
	}

	/**
	 * Get the outcome query function output value
	 */
	public final QueryFunctionOutput getOutcomeFunctionOutput()
	{
		return outcomeFunctionOutput;
	}

    /**
     * Get the treatment state (optional).
     */
    public final State getTreatmentState()
	{
		return treatmentState;
	}

	/**
	 * Get the treatment variable.
	 */
	public final Variable getTreatmentVariable()
	{
		return treatmentVariable;
	}

	/**
	 * Get the treatment value (optional).
	 */
	public final Object getTreatmentValue()
    {
        return treatmentValue;
    }

    /**
     * Get the outcome distribution mean.
     */
    public final Double getOutcomeMean()
    {
        return outcomeMean;
    }

    /**
     * Get the outcome distribution variance.
     */
    public final Double getOutcomeVariance()
    {
        return outcomeVariance;
    }
}
