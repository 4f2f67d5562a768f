/*
 * Draws one random cell from a distribution's table and reports its log probability, adding the
 * log-scale value produced by the cell's continuous component when the distribution is a
 * CLGaussian. The constructor checks the table is normalized and sizes per-cell caches. Per-cell
 * Gaussian components and their Cholesky tables are built lazily on first use and kept for later
 * calls. When another sampler is linked, the same cell and sampled head values are scored under it
 * too, giving a second result.
 */
package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.RandomNumberGenerator;
import com.selreto.Table;

final class DistributionSampler {
    public DistributionSampler(Distribution sampleDistribution, Distribution paramsDistribution, RandomNumberGenerator rng)
    {
        if (sampleDistribution == null)
        {
            throw new NullPointerException();
        }

        // Check it sums to 1 already
        double sum = sampleDistribution.getTable().sum();
        // Sums within 1e-6 of 1 pass, so 0.9999995 is accepted while 0.999 throws.
        if (Math.abs(sum - 1.0) > 1e-6)
        {
            throw new IllegalArgumentException("Distribution is not normalized.  Table does not sum to 1");
        }

        this.rng = rng;
        this.distribution = sampleDistribution;
        this.gaussian = (sampleDistribution instanceof CLGaussian) ? ((CLGaussian)sampleDistribution) : null;

        // One slot per table cell; entries stay null until gaussianFor fills them.
        this.gaussians = new CLGaussian[sampleDistribution.getTable().size()];
        if (this.gaussian != null)
        {
            // Buffer for one sampled value per continuous head variable, reused across calls.
            this.headValues = new double[this.gaussian.getSortedContinuousHead().size()];
        }
        else
        {
            this.headValues = null;
        }

        // Single slot that instantiateHead writes its result into.
        this.instantiatedHead = (headValues != null) ? new double[1] : null;
        this.cachedTables = (this.gaussian != null) ? new double[this.gaussian.getTable().size()][][] : null;
    }

    private RandomNumberGenerator rng;
    private Distribution distribution;
    private CLGaussian[] gaussians;
    private CLGaussian gaussian;
    private double[] headValues;
    private double[] instantiatedHead;
    private DistributionSampler other;
    private double[][][] cachedTables;

    /**
     * results needs length 1, or 2 when a second sampler is linked, since slot 1 is then written.
     */
    public final void sample(double[] results)
    {
        Table table = this.distribution.getTable();
        Double other = null;

        // Pick a cell by walking the cumulative table probabilities
        double random = this.rng.nextDouble();
        double cumulative = 0.0;
        int cell = 0;
        int size = table.size();
        // The first cell whose running total exceeds the draw wins: with table 0.2, 0.5, 0.3 and
        // draw 0.6, totals 0.2 then 0.7 select cell 1. If rounding keeps the total below the draw,
        // the loop ends on the last cell.
        for (int i = 0; i < size; i++)
        {
            cell = i;
            cumulative += table.get(i);
            if (cumulative > random)
            {
                break;
            }
        }

        double posteriorLogProbability = 0;
        posteriorLogProbability += Math.log(distribution.getTable().get(cell));
        if (this.other != null)
        {
            other = Math.log(this.other.distribution.getTable().get(cell));
        }

        if (gaussian != null)
        {
            // This must run before cachedTables[cell] is read below, because it is the call that
            // fills that cache entry.
            final CLGaussian gaussian = gaussianFor(cell);

            InformationStatistics.sampleGaussian(
                gaussian,
                0,
                cachedTables[cell],
                headValues,
                this.rng);

            // The head values just sampled are scored under the cell's component, and the slot-0
            // result is added to the log probability.
            gaussian.instantiateHead(headValues, instantiatedHead);

            double part = instantiatedHead[0];

            posteriorLogProbability += part;
            if (this.other != null)
            {
                CLGaussian gaussian2 = this.other.gaussianFor(cell);
                // The linked sampler scores this sampler's head values, not a fresh draw, so both
                // results describe the same sample.
                gaussian2.instantiateHead(headValues, this.other.instantiatedHead);
                other += this.other.instantiatedHead[0];
            }
        }

        results[0] = posteriorLogProbability;
        if (other != null)
        {
            results[1] = other;
        }
    }

    /**
     * On a cache miss, extracts the single-cell component and computes its Cholesky tables from
     * the full distribution, storing both so later calls for the cell reuse them.
     */
    private CLGaussian gaussianFor(int cell)
    {
        CLGaussian gaussian = gaussians[cell];
        if (gaussian == null)
        {
            gaussian = extractComponent(this.gaussian, cell);
            gaussians[cell] = gaussian;
            Box<Boolean> success = new Box<Boolean>(false);

            double[][] choleskies = computeTables(this.gaussian, cell, false, success);

            success.value.booleanValue();

            cachedTables[cell] = choleskies;
        }
        return gaussian;
    }

    /**
     * Builds a one-cell CLGaussian with probability 1 holding the chosen cell's means, variances
     * and covariances.
     */
    private static CLGaussian extractComponent(CLGaussian gaussian, int cell)
    {
        // Only distributions without continuous tail variables can be split this way; otherwise it
        // throws.
        if (gaussian.getSortedContinuousTail().size() > 0)
        {
            throw new IllegalStateException();
        }

        CLGaussian result = new CLGaussian(gaussian.getSortedContinuousHead());

        result.getTable().set(0, 1.0);

        // Copy parameters
        final int numVariables = gaussian.getSortedContinuousHead().size();

        for (int i = 0; i < numVariables; i++)
        {
            result.setMean(0, i, gaussian.getMean(cell, i));
            result.setVariance(0, i, gaussian.getVariance(cell, i));
            // Covariances are copied only for pairs with k greater than i, one per unordered pair.
            for (int k = i + 1; k < numVariables; k++)
            {
                result.setCovariance(0, i, k, gaussian.getCovariance(cell, i, k));
            }
        }
        return result;
    }

    /**
     * The caller's success flag seeds the factorization flag, and the finally block writes the
     * result back even if choleskyFactor throws.
     */
    private static double[][] computeTables(CLGaussian gaussian, int cell, boolean semiDefiniteAdjustments, Box<Boolean> success) {
        double[][] value;
        boolean tempSuccess = success.value;
        try {
            Box<Boolean> tempIsPositiveDefinite = new Box<Boolean>(tempSuccess);
            value = InformationStatistics.choleskyFactor(gaussian, cell, tempIsPositiveDefinite);
            tempSuccess = tempIsPositiveDefinite.value;
        } finally {
            success.value = tempSuccess;
        }
        return value;
    }
}
