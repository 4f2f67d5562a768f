/*
 * Keeps a running weighted mean and covariance over fixed-length samples, with weights given and
 * summed as logarithms. addSample updates every mean and the lower triangle of the covariance in
 * one pass, and the SpecialMath getters read them back.
 */
package com.selreto.inference;

final class RunningStats implements SpecialMath
{
	public RunningStats(int dimension)
	{
		this.dimension = dimension;
		this.means = new double[dimension];
		// lower triangular matrix (inc diagonal)
		this.covariance = new double[dimension][];
		this.scratch = new double[dimension];
		// Row i holds i+1 entries, for columns 0 to i; dimension 3 gives rows of 1, 2 and 3
		// values, 6 in all.
		for(int i=0;i<dimension;i++)
		{
			this.covariance[i] = new double[i+1];
		}
	}

	private int dimension;

	@Override
	public final double getMean(int index)
	{
		return means[index];
	}
	private double[] means;

	@Override
	public final boolean hasWeight()
	{
		return !CallStackScope.isNegativeInfinity(this.logWeight);
	}


	@Override
	public final double getVariance(int index)
	{
		double covarianceValue = this.covariance[index][index];
		return covarianceValue < 0d ? 0d : covarianceValue;
	}

	@Override
	public final double getCovariance(int i, int j)
	{
		if(i == j)
		{
			return getVariance(i);
		}
		else if(i > j)
		{
			// Only the lower triangle is stored, so (i, j) and (j, i) read the same cell.
			return this.covariance[i][j];
		}
		else // j > i
		{
			return this.covariance[j][i];
		}
	}
	// lower triangular matrix (inc diagonal)
	private double[][] covariance;

	// scratch space
	private double[] scratch;

	private double logWeight = Double.NEGATIVE_INFINITY;

	public final void addSample(double[] values, double logWeight)
	{
		if(values.length != this.dimension)
		{
			throw new IllegalArgumentException("Invalid array length");
		}

		if(Double.isNaN(logWeight))
		{
			throw new IllegalArgumentException("value cannot be NaN");
		}

		// weightRatio is the new sample's share of the combined weight, and priorWeightRatio is
		// the earlier samples' share; for example, two log weights of 0 give ln 2 combined and 0.5
		// each.
		double combinedWeight = CallStackScope.logSumExp(this.logWeight, logWeight);
		double weightRatio = Math.exp(logWeight - combinedWeight);
		double priorWeightRatio = Math.exp(this.logWeight - combinedWeight);

		for(int i = 0; i < this.dimension; i++)
		{
			// delta uses the mean from before this update, and scratch keeps it so the cross terms
			// for earlier dimensions reuse the same pre-update deltas.
			double delta = values[i] - this.means[i];

			this.scratch[i] = delta;
			this.means[i] += weightRatio * delta;
			double weightedDelta = delta * weightRatio;
			this.covariance[i][i] = priorWeightRatio * (this.covariance[i][i] + weightedDelta * delta);

			for(int j = 0; j < i; j++)
			{
				double otherDelta = this.scratch[j];
				this.covariance[i][j] = priorWeightRatio * (this.covariance[i][j] + weightedDelta * otherDelta);
			}
		}
		this.logWeight = combinedWeight;
	}

    @Override
    public final double getLogWeight()
    {
        return this.logWeight;
    }

    @Override
    public final int getDimension() {
        return dimension;
    }
}
