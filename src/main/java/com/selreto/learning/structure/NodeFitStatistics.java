package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Distribution;

/**
 * Internal class holding statistics for a node.
 */

final class NodeFitStatistics
{
	/**
	 * All fields start unset. `score` is a boxed `Double`, so it stays null until assigned.
	 */
	public Distribution distribution;
	public int[] indexes;
	public Integer[] times;

	public GaussianSufficientStatistics[] statistics;
	public GaussianSufficientStatistics totalStatistics;
	public Integer[] totalTimes;

	public double[] weights;
	public double[] scores;

	public int[] counts;
	public int[] offsets;

	public CLGaussian gaussian;
	public Double score;
}
