package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.learning.parameters.GaussianSufficientStatistics;

/**
 * Internal class holding statistics for a family.
 */

final class FamilyStatistics
{
	/**
	 * All fields start unset. `total` is a boxed `Double`, so it stays null until assigned.
	 */
	public Distribution distribution;
	public int[] stateRepeats;
	public Integer[] variableIndexes;

	public GaussianSufficientStatistics[] columnStatistics;
	public GaussianSufficientStatistics extendedStatistics;
	public Integer[] continuousIndexes;

	public double[] extendedValues;
	public double[] continuousValues;

	public int[] extendedOffsets;
	public int[] extendedContinuousIndexes;

	public CLGaussian extendedGaussian;
	public Double total;
}
