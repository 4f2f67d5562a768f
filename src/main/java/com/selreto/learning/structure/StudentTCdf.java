package com.selreto.learning.structure;

/**
 * Encapsulates cdf of student-t distribution.
 */
final class StudentTCdf {
	
	/**
	 * Degrees of freedom.
	 */
	private double degreesOfFreedom;

	/**
	 * Constructor
	 * @param degreesOfFreedom
	 */
	public StudentTCdf(double degreesOfFreedom){
		// Zero or negative degrees of freedom are rejected before they reach the beta functions.
		if (degreesOfFreedom <= 0) {
			throw new IllegalArgumentException("nu");
		}
		
		this.degreesOfFreedom = degreesOfFreedom;
	}

	/**
	 * Cumulative distribution function.
	 */
	public final double cdf(double t){
		if (Double.isNaN(t)) {
			throw new IllegalArgumentException("NaN detected");
		}
		
		// use two sided variant, and then take half
		double tSquared = t * t;
		
		// For t = 0 the positive branch runs with a beta argument of 0, which gives exactly 0.5.
		if (t < 0) {
			return 0.5 * SpecialFunctions.regularizedBeta(0.5*degreesOfFreedom, 0.5, degreesOfFreedom / (degreesOfFreedom + tSquared)) /
				SpecialFunctions.beta(0.5, 0.5 * degreesOfFreedom);
		}
		
		return 0.5 * (1.0 + SpecialFunctions.regularizedBeta(0.5, 0.5 *degreesOfFreedom, tSquared / (degreesOfFreedom + tSquared)) /
				SpecialFunctions.beta(0.5, 0.5 * degreesOfFreedom));						 
	}
}
