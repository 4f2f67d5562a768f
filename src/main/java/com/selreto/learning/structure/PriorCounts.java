package com.selreto.learning.structure;

import com.selreto.learning.parameters.DiscretePriorMethod;

/**
 * Prior method and priors. uniform in practice
 */
final class PriorCounts {
	/**
	 * Create with uniform counts.
	 */
	PriorCounts(){
		// for now we default to uniform
		DiscretePriorMethod method = DiscretePriorMethod.UNIFORM;
		// One success and one failure, a uniform prior.
		double s = 1, f = 1;
		
		successes = s;
		failures = f;
	}
	
	/**
	 * Resets both counts to zero.
	 */
	public final void reset(){
		// After this call the counts no longer include the uniform prior.
		successes = 0;
		failures = 0;
	}
	
	/**
	 * Successes count: the discrete prior.
	 */
	private double successes;
	public final double getDiscretePrior(){
		return successes;
	}
	
	/**
	 * Failures count: the Gaussian prior.
	 */
	private double failures;
	public final double getGaussianPrior(){
		return failures;
	}
}
