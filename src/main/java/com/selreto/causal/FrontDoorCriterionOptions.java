package com.selreto.causal;

import com.selreto.inference.CausalEffectKind;

/** 
 * Options for front-door criterion used for identification of front-door nodes.
 * ({@link FrontDoorCriterion#identify}, where an options argument of this type is required).
 */
public final class FrontDoorCriterionOptions implements IdentificationOptions
{
	/**
	 * Defaults to TOTAL, the only kind FrontDoorCriterion supports; DIRECT makes identify and
	 * validate throw UnsupportedOperationException.
	 */
	private CausalEffectKind causalEffectKind = CausalEffectKind.TOTAL;

	/** 
	 * Gets the type of causal effect to use (used to check if an adjustment set is valid).
	 */
	@Override
	public final CausalEffectKind getCausalEffectKind()
	{
		return causalEffectKind;
	}

	
	/** 
	 * Sets the type of causal effect to use (used to check if an adjustment set is valid).
	 */
	@Override
	public final void setCausalEffectKind(CausalEffectKind value)
	{
		// Setting the current value again changes nothing.
		if (causalEffectKind == value)
		{
			return;
		}
		causalEffectKind = value;
	}
}
