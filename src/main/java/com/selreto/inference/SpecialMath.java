/*
 * Getters for per-index mean, variance and covariance, plus log weight and dimension.
 */
package com.selreto.inference;

interface SpecialMath
{
	double getMean(int index);
	double getVariance(int index);
	double getCovariance(int i, int j);
	double getLogWeight();
	boolean hasWeight();
	int getDimension();
}
